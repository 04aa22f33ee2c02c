/*
 * Three integer delete modes, 0 to 2, held as interface constants.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface DeleteDataType {
    int None = 0;
    int All = 1;
    int Mydata = 2;
}
