/*
 * Lets the user choose push-message reception for the contracts that ContractDao returns as usable
 * for push messages. The constructor loads those contracts in init before building the view. When
 * there is at least one contract, the list is shown and OK sends the adapter's listItem, the FCM
 * token and the repository FQDN to ContractLogic on CommonExecutor. When there are none, a summary
 * message is shown and OK only closes the dialog. Cancel always closes without sending anything.
 */
package jp.ralnovio.abook.abv.ui.home.dialog;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.push.FcmManager;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVDialog;
import jp.ralnovio.abook.abv.ui.home.adapter.PushMessageContractListAdapter;

public class PushMessageSettingDialog extends ABVDialog {
    private Activity activity;
    private ContractLogic logic;

    public PushMessageSettingDialog(Activity activity) {
        super(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        this.activity = activity;
        // The logic instance is fetched once here and reused for every OK press while the dialog
        // is open.
        this.logic = AbstractLogic.getLogic(ContractLogic.class);
        init();
    }

    private void init() {
        // The contract query runs on the constructor's thread before the view exists; its size
        // picks which OK behaviour gets wired below.
        List<ContractDto> items = AbstractDao.getDao(ContractDao.class).getListByUsablePushMessage();

        // remove title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.push_message_setting);

        this.setCanceledOnTouchOutside(false);

        ListView listView = (ListView) this.findViewById(R.id.list_contract);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The adapter is final so the OK handler's background task can read its listItem when it
        // runs.
        if (items.size() > 0) {
            final PushMessageContractListAdapter adapter = new PushMessageContractListAdapter(this.getContext(), items);
            listView.setAdapter(adapter);

            findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressDialogHelper.showProgressPopup(activity, true);
                    final String fcmToken = FcmManager.getFcmToken(getContext());

                    // A null token or one equal to the literal "noneId" stops the request before
                    // any network call; a toast is shown, the popup closes, and the dialog stays
                    // open.
                    if (fcmToken == null || fcmToken.equals("noneId")) {
                        ABVToastUtil.showMakeText(getContext(), R.string.fcm_not_supported, Toast.LENGTH_SHORT);
                        ProgressDialogHelper.closeProgressPopup();
                        return;
                    }

                    // The update runs off the click thread. The dialog closes only if
                    // updateReceivePushMessage returns normally; after either caught exception it
                    // stays open so the user can retry. The finally block closes the progress
                    // popup in every outcome.
                    CommonExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                final String fqdn = getContext().getString(R.string.repository_fqdn);
                                logic.updateReceivePushMessage(fqdn, fcmToken, adapter.listItem);
                                dismiss();
                            } catch (AcmsException e) {
                                ErrorMessage.showErrorMessageToast(getContext(), e);
                                Logger.e("PushMessageSettingDialog", e);
                            } catch (NetworkDisconnectedException e) {
                                ABVToastUtil.showMakeText(getContext(), R.string.request_network_connection, Toast.LENGTH_SHORT);
                            } finally {
                                ProgressDialogHelper.closeProgressPopup();
                            }
                        }
                    });
                }
            });
        } else {
            TextView txtView = (TextView) findViewById(R.id.tv_summary);
            txtView.setText(getContext().getString(R.string.push_message_contract_not_exist));

            findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
