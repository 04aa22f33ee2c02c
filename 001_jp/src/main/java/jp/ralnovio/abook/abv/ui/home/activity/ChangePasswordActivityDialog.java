package jp.ralnovio.abook.abv.ui.home.activity;

/**
 * Adds nothing; a separate class name for the same password change screen (large screens, dialog theme).
 */
public class ChangePasswordActivityDialog extends ChangePasswordActivity
{
}
