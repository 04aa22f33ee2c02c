/*
 * Chooses and caches the single IOptions implementation used by the UI. A boolean resource decides
 * whether service options are consulted at all, and if so the catalog-edition flag and contract
 * scale pick the class. The static field is replaced only when the required class differs from the
 * cached one, so repeated calls return the same object.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;

public class Options
{
	/**
	 * Shared across all callers and kept for the life of the process; it holds the context given
	 * when it was created.
	 */
	private static IOptions	options	= null;

	public static IOptions getInstance(Context context)
	{
		ABVDataCache cache = ABVDataCache.getInstance();
		// When the follow_service_option resource is false, the service option cache is ignored
		// and ABVFunctionOptions is always used.
		if (context.getResources().getBoolean(R.bool.follow_service_option))
		{
			if (cache.serviceOption.isCatalogEdition())
			{
				// Contract scale 1 gives MidOptions and 2 gives LargeOptions; any other value,
				// such as 0 or 3, gives DefaultOptions.
				switch (cache.serviceOption.getContractScale())
				{
					case 1:
						// The instanceof check keeps the existing instance, so a later call with a
						// different context does not rebuild it.
						if (!(options instanceof MidOptions))
						{
							options = new MidOptions(context);
						}
						break;
					case 2:
						if (!(options instanceof LargeOptions))
						{
							options = new LargeOptions(context);
						}
						break;
					default:
						if (!(options instanceof DefaultOptions))
						{
							options = new DefaultOptions(context);
						}
						break;
				}
			}
			else
			{
				if (!(options instanceof ABVFunctionOptions))
				{
					options = new ABVFunctionOptions(context);
				}
			}
		}
		else
		{
			if (!(options instanceof ABVFunctionOptions))
			{
				options = new ABVFunctionOptions(context);
			}
		}

		return options;
	}
}
