package jp.ralnovio.abook.abv.ui.home.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QRコード読み取り画面。
 * ホーム画面のQRコードボタン（IntentIntegrator.setCaptureActivity）から起動され、読み取り結果は
 * HomeUIActivity.onActivityResult から ContentDownloadByQRCodeHelper へ渡される。
 * 画面の向きを固定しない読み取りのため、マニフェストで fullSensor を指定した専用の Activity としている。
 */
public class CaptureQRCodeActivity extends CaptureActivity {
}
