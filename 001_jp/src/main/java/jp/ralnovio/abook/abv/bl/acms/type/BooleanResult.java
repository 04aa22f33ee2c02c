/*
 * Three result constants, with fail and failed kept as distinct values.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum BooleanResult {
    success, fail, failed
}
