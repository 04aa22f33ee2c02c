package jp.ralnovio.abook.abv.ui.common.appinfo;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * カラー情報格納クラス
 * 各アプリケーションで使用するカラーを設定する
 *
 */
public class AppColor {

	   //アクションバー背景色[ 各アプリので変更可能 ]
       private static int actionbar = R.color.actionbar_background;  
      
       //プログレス画像カラー[ 各アプリので変更可能 ]
       private static int progress = R.color.progress;  
       
       //アプリ内共通テキストカラー[ 各アプリので変更可能 ]
       private static int txtColor = R.color.text_color;

       //メニュー内共通テキストカラー[ 各アプリので変更可能 ]
       private static int txtSelect = R.color.text_select;

       //コンテンツリスト内共通テキストカラー[ 各アプリので変更可能 ]
       private static int txtFolderSelect = R.color.text_folder_select;

       //コンテンツリスト内共通テキストカラー[ 各アプリので変更可能 ]
       private static int txtFolder = R.color.text_folder;

       //テキストメニューカラー[ 各アプリので変更可能 ]
       private static int txtMenu = R.color.text_menu;

       //テキストdisableカラー[ 各アプリので変更可能 ]
       private static int txtDisable = R.color.text_disable;

       //テキストpossibleカラー[ 各アプリので変更可能 ]
       private static int txtPossible = R.color.text_possible;
       
       //テキスト情報カラー[ 各アプリので変更可能 ]
       private static int txtInfo = R.color.text_info;
       
       //テキストエラーカラー[ 各アプリので変更可能 ]
       private static int txtError = R.color.text_error;

       //セクションボタン背景色[ 各アプリので変更可能 ]
       private static int transparent = R.color.transparent;

       //セクションボタン背景色（選択時）[ 各アプリので変更可能 ]
       private static int background = R.color.background;

       //ダイアログテキストカラー[ 各アプリので変更可能 ]
       private static int txtDialog = R.color.text_dialog;

       //リスト背景色[ 各アプリので変更可能 ]
       private static int listBackground = R.color.list_background;

       //ユーザ画面シークバー[ 各アプリので変更可能 ]
       private static int seek = R.color.seek;

       //ユーザ画面シークバー背景色[ 各アプリので変更可能 ]
       private static int seekView = R.color.seek_view;

       //丸画像背景色[ 各アプリので変更可能 ]
       private static int line = R.color.line;

       //サイドメニュー背景色（非選択時）[ 各アプリので変更可能 ]
       private static int slideLinear = R.drawable.bg_sidemenu_cell;

       //サイドメニュー背景色（選択時）[ 各アプリので変更可能 ]
       private static int slideLinearSelected = R.drawable.bg_sidemenu_cell_selected;
       
       /**
        * アクションバー背景色を設定
        * @param actionbar アクションバー背景色
        */
	public static void setActionbar(int actionbar) {
		// Fields hold resource IDs, not colour values; readers resolve them, as ABVFolderAdapter
		// does with getResources().getColor. They are static, so a setter changes the value for
		// the whole process.
		AppColor.actionbar = actionbar;
	}

   
    /**
     * アクションバー背景色を取得
     * @return アクションバー背景色
     */
	public static int getActionbar() {
		// Returns a resource ID; pass it to getResources().getColor, not directly as a colour.
		return actionbar;
	}
	
       /**
        * プログレス画像カラーを設定
        * @param progress プログレス画像カラー
        */
	public static void setProgress(int progress) {
		AppColor.progress = progress;
	}

   
    /**
     * プログレス画像カラーを取得
     * @return プログレス画像カラー
     */
	public static int getProgress() {
		return progress;
	}
	
	   /**
     * アプリ内共通テキストカラーを設定
     * @param txtColor アプリ内共通テキストカラー
     */
    public static void seTxtColor(int txtColor) {
        // Expects an R.color ID; the value is stored without checks.
        AppColor.txtColor = txtColor;
    }
   
   /**
    * アプリ内共通テキストカラー
    * @return アプリ内共通テキストカラー
    */
   public static int getTxtColor() {
       return txtColor;
   }
   
   /**
    * アプリ内共通テキストカラー（選択時）を設定
    * @param txtFolderSelect アプリ内共通テキストカラー（選択時）
    */
   public static void setTxtFolderSelect(int txtFolderSelect) {
       // ABVFolderAdapter reads this once in its constructor, so a change does not reach an
       // adapter already created.
       AppColor.txtFolderSelect = txtFolderSelect;
   }
  
   /**
    * アプリ内共通テキストカラー（選択時）
    * @return アプリ内共通テキストカラー（選択時）
    */
   public static int getTxtFolderSelect() {
       // Resource ID for selected folder text, resolved by the caller.
       return txtFolderSelect;
   }
   
   /**
    * アプリ内共通テキストカラーを設定
    * @param txtFolder アプリ内共通テキストカラー
    */
   public static void setTxtFolder(int txtFolder) {
       // Also read once in the ABVFolderAdapter constructor; set it before that adapter is built.
       AppColor.txtFolder = txtFolder;
   }
  
   /**
    * アプリ内共通テキストカラー
    * @return txtFolder アプリ内共通テキストカラー
    */
   public static int getTxtFolder() {
       // Resource ID for unselected folder text, resolved by the caller.
       return txtFolder;
   }
   
   /**
    * メニュー内テキストカラー（選択時）を設定
    * @param txtSelect メニュー内テキストカラー（選択時）
    */
   public static void setTxtSelect(int txtSelect) {
       AppColor.txtSelect = txtSelect;
   }
  
   /**
    * メニュー内テキストカラー（選択時）
    * @return メニュー内テキストカラー（選択時）
    */
   public static int getTxtSelect() {
       return txtSelect;
   }
   
   /**
    * テキストメニューカラーを設定
    * @param txtMenu テキストメニューカラー
    */
   public static void setTxtMenu(int txtMenu) {
       AppColor.txtMenu = txtMenu;
   }
  
   /**
    * テキストメニューカラー
    * @return テキストメニューカラー
    */
   public static int getTxtMenu() {
       return txtMenu;
   }
   
   /**
    * テキストdisableカラーを設定
    * @param txtDisable テキストdisableカラー
    */
   public static void setTxtDisable(int txtDisable) {
       AppColor.txtDisable = txtDisable;
   }
  
   /**
    * テキストdisableカラー
    * @return テキストdisableカラー
    */
   public static int getTxtDisable() {
       return txtDisable;
   }
   
   /**
    * テキスト情報カラーを設定
    * @param txtInfo テキスト情報カラー
    */
   public static void setTxtInfo(int txtInfo) {
       AppColor.txtInfo = txtInfo;
   }
  
   /**
    * テキスト情報カラー
    * @return テキスト情報カラー
    */
   public static int getTxtInfo() {
       return txtInfo;
   }
   
   /**
    * テキストエラーカラーを設定
    * @param txtError テキストエラーカラー
    */
   public static void setTxtError(int txtError) {
       AppColor.txtError = txtError;
   }
  
   /**
    * テキストエラーカラー
    * @return テキストエラーカラー
    */
   public static int getTxtError() {
       return txtError;
   }
   
   /**
    * テキストPossibleカラーを設定
    * @param txtPossible テキストPossibleカラー
    */
   public static void setTxtPossible(int txtPossible) {
       AppColor.txtPossible = txtPossible;
   }
  
   /**
    * テキストPossibleカラー
    * @return テキストPossibleカラー
    */
   public static int getTxtPossible() {
       return txtPossible;
   }
   
   /**
    * ボタン背景色を設定
    * @param transparent ボタン背景色
    */
   public static void setTransparent(int transparent) {
       // The default is R.color.transparent; any colour ID may replace it.
       AppColor.transparent = transparent;
   }
  
   /**
    * ボタン背景色
    * @return transparent ボタン背景色
    */
   public static int getTransparent() {
       return transparent;
   }
   
   /**
    * ボタン選択色を設定
    * @param background ボタン選択色
    */
   public static void setBackground(int background) {
       AppColor.background = background;
   }
  
   /**
    * ボタン選択色
    * @return background ボタン選択色
    */
   public static int getBackground() {
       return background;
   }
   
   /**
    * ダイアログのテキストカラーを設定
    * @param txtDialog
    */
   public static void setTxtDialog(int txtDialog){
       AppColor.txtDialog = txtDialog;
   }
  
   /**
    * ダイアログのテキストカラー
    * @return テキストカラー
    */
   public static int getTxtDialog(){
       return txtDialog;
   }
   
   /**
    * リスト背景カラーを設定
    * @param listBackground
    */
   public static void setListBackground(int listBackground){
       AppColor.listBackground = listBackground;
   }
  
   /**
    * リスト背景色
    * @return リスト背景色
    */
   public static int getListBackground(){
       return listBackground;
   }
   
   /**
    * シークバーカラーを設定
    * @param seek
    */
   public static void setSeek(int seek){
	   AppColor.seek = seek;
   }
  
   /**
    * シークバーカラー
    */
   public static int getSeek(){
       return seek;
   }
   
   /**
    * シークバーバックカラーを設定
    * @param seekView
    */
   static public void setSeekView(int seekView){
	   AppColor.seekView = seekView;
   }
  
   /**
    * シークバーバックカラー
    */
   public static int getSeekView(){
       return seekView;
   }
   
   /**
    * packageSelector円形線を設定
    * @param line
    */
   static public void setLine(int line){
	   AppColor.line = line;
   }
  
   /**
    * packageSelector円形線
    */
   public static int getLine(){
       return line;
   }   
   
    /**
     * スライドメニュー背景色を設定
     * @param slideLinear
     */
    static public void setSlideLinear(int slideLinear){
        // Holds a drawable ID (R.drawable), not a colour, so it goes to setBackgroundResource.
        // ABVFolderAdapter uses the drawable directly and does not read this value.
        AppColor.slideLinear = slideLinear;
    }
   
    /**
     * スライドメニュー背景色を取得
     */
    public static int getSlideLinear(){
        return slideLinear;
    }       
    
        /**
     * スライドメニュー背景色（選択時）を設定
     * @param slideLinearSelected
     */
    static public void setSlideLinearSelected(int slideLinearSelected){
        // Also a drawable ID, for the selected state.
        AppColor.slideLinearSelected = slideLinearSelected;
    }
   
    /**
     * スライドメニュー背景色（選択時）を取得
     */
    public static int getSlideLinearSelected(){
        // Returns a drawable ID; resolving it with getColor does not fit it.
        return slideLinearSelected;
    }       
}
