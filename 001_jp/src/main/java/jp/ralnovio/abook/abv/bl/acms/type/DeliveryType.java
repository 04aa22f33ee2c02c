/*
 * Three integer delivery modes, 0 to 2, held as interface constants.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface DeliveryType {
    int DOWNLOAD = 0;
    int STREAMING = 1;
    int SELECT = 2;
}
