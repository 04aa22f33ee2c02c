/*
 * Supplies a fixed profile of integer menu and toolbar flags for the home screen, viewer, file
 * list and settings screens, mostly as constant 0 or 1 values. A few results are computed on each
 * call from the shared ABVDataCache service options or the ABVEnvironment reader flag, so they
 * follow whatever those singletons hold at that moment. Options.getInstance selects this profile
 * for catalog editions whose contract scale is 1.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;

/**
 * Overrides every hook it defines with a literal or a single condition, so changing one method
 * affects only that item in this profile.
 */
public class MidOptions extends AbstractOptions
{
	public MidOptions(Context context)
	{
		super(context);
	}

	@Override
	public int getViewerMenuBookmark()
	{
		return 0;
	}

	@Override
	public int getViewerMenuCursor()
	{
		return 0;
	}

	@Override
	public int getViewerMenuExit()
	{
		return 1;
	}

	@Override
	public int getViewerMenuHistory()
	{
		return 1;
	}

	@Override
	public int getViewerMenuIndex()
	{
		return 0;
	}

	@Override
	public int getViewerMenuMemo()
	{
		return 0;
	}

	@Override
	public int getViewerMenuSearch()
	{
		return 1;
	}

	@Override
	public int getHomeRightMenuSort()
	{
		return 1;
	}

	@Override
	public int getHomeRightMenu()
	{
		return 1;
	}

	@Override
	public int getHomeLeftMenu()
	{
		return 1;
	}

	@Override
	public int getViewerMenuShare(long serviceOption)
	{
		// Delegates to the inherited visibility logic, passing the caller's serviceOption through
		// unchanged rather than reading the cache.
		return getContentShareVisibility(serviceOption);
	}

	@Override
	public int getViewerMenuPdfSendMail(long serviceOption)
	{
		// Like the share item, the decision is made by the inherited helper from the supplied
		// serviceOption.
		return getPdfSendMailVisibility(serviceOption);
	}

	@Override
	public int getViewerMenuTextcopy()
	{
		// Returns 1 only when the environment's isReader flag is set at call time, otherwise 0.
		if (ABVEnvironment.getInstance().isReader)
		{
			return 1;
		}

		return 0;
	}

	@Override
	public int getViewerMenuMarking()
	{
		// Read from the cached service option on every call, so a refreshed cache changes the
		// result without recreating this object.
		if (ABVDataCache.getInstance().serviceOption.isMarking())
		{
			return 1;
		}

		return 0;
	}

	@Override
	public int getFilerUpdate()
	{
		return 0;
	}

	@Override
	public int getFilerContentType()
	{
		return 0;
	}

	@Override
	public int getFilerFavorite()
	{
		return 0;
	}

	@Override
	public int getHomeMenuDefault()
	{
		// Passes the service option's own home menu default through unchanged instead of a
		// constant.
		return ABVDataCache.getInstance().serviceOption.getHomeMenuDefault();
	}

	@Override
	public int getHomeMenuTop()
	{
		return 1;
	}

	@Override
	public int getHomeMenuGroup()
	{
		if (ABVDataCache.getInstance().serviceOption.isUseGroup())
		{
			return 1;
		}

		return 0;
	}

	@Override
	public int getHomeMenuCategory()
	{
		if (ABVDataCache.getInstance().serviceOption.isUseGenre())
		{
			return 1;
		}

		return 0;
	}

	@Override
	public int getHomeMenuMyfolder()
	{
		return 0;
	}

	@Override
	public int getHomeMenuMeeting()
	{
		return 0;
	}

	@Override
	public int getHomeMenuMydata()
	{
		return 0;
	}

	@Override
	public int getHomeMenuDashboard()
	{
		return 1;
	}

	@Override
	public int getHomeMenuSettting()
	{
		return 1;
	}

	@Override
	public int getHomeToolbarFilter()
	{
		return 0;
	}

	@Override
	public int getHomeToolbarEdit()
	{
		// Inverted on purpose: a payment service option yields 0 here, while getViewModeType below
		// yields 2 for the same condition.
		if (!ABVDataCache.getInstance().serviceOption.isPayment())
		{
			return 1;
		}

		return 0;
	}

	@Override
	public int getHomeToolbarSearch()
	{
		return 1;
	}

	@Override
	public int getHomeToolbarSort()
	{
		return 1;
	}

	@Override
	public int getViewModeType()
	{
		// Only two outcomes are produced: 2 when payment is enabled, otherwise 0.
		if (ABVDataCache.getInstance().serviceOption.isPayment())
		{
			return 2;
		}

		return 0;
	}

	@Override
	public int getLocationMode()
	{
		return 0;
	}

	@Override
	public int getSettingMenuAccount()
	{
		return 1;
	}

	@Override
	public int getSettingMenuAppInfo()
	{
		return 1;
	}

	@Override
	public int getSettingMenuLogInfo()
	{
		return 1;
	}

	@Override
	public int getSettingMenuLogout()
	{
		return 1;
	}

	@Override
	public int getSettingSignageSync()
	{
		return 0;
	}

	@Override
	public int getSettingMenuViewer()
	{
		return 1;
	}

	@Override
	public int getSettingMenuPasswordChange()
	{
		return 1;
	}

	@Override
	public int getSettingMenuGeneral()
	{
		return 1;
	}

	@Override
	public int getSettingMenuBackup()
	{
		// Backup appears only when service option 28 is enabled in the cache.
		if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(28))
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
