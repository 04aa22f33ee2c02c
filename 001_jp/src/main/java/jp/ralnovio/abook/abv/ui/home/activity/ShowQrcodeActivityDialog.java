/*
 * Empty subclass that behaves exactly like ShowQrcodeActivity under its own class name.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class ShowQrcodeActivityDialog extends ShowQrcodeActivity
{
}
