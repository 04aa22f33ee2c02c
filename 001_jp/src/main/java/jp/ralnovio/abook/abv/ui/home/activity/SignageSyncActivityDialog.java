/*
 * Empty subclass that behaves exactly like SignageSyncActivity under its own class name.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class SignageSyncActivityDialog extends SignageSyncActivity
{
}
