package jp.ralnovio.abook.abv.bl.data;

/**
 * データべースバージョン一覧
 */
public class DatabaseVersions {

    /**
     * バージョン 1.0.0
     */
    public static final int Ver1_0_0 = 1;

    /**
     * バージョン 1.5.0
     */
    public static final int Ver1_5_0 = 2;

    /**
     * バージョン 1.5.1
     */
    public static final int Ver1_5_1 = 3;

    /**
     * バージョン 1.5.2
     */
    public static final int Ver1_5_2 = 4;

    /**
     * バージョン 1.5.2+0.1
     */
    public static final int Ver1_5_2_01 = 5;

    /**
     * バージョン 1.5.2+0.2
     */
    public static final int Ver1_5_2_02 = 6;

    /**
     * バージョン 1.5.2+0.3
     */
    public static final int Ver1_5_2_03 = 7;

    /**
     * バージョン 1.5.4
     */
    public static final int Ver1_5_4 = 8;

    /**
     * バージョン 1.1.0
     */
    public static final int Plus_1_1_0 = 9;

    /**
     * バージョン 1.2.0
     */
    public static final int Plus_1_2_0 = 10;

    /**
     * バージョン 1.3.0
     */
    public static final int Plus_1_3_0 = 11;

    /**
     * バージョン 1.4.0
     */
    public static final int Plus_1_4_0_OLD = 12;

    /**
     * バージョン 1.4.0
     */
    public static final int Plus_1_4_0 = 20;

    /**
     * バージョン 1.4.3
     */
    public static final int Plus_1_4_3 = 30;

    /**
     * バージョン 1.5.0
     */
    public static final int Plus_1_5_0 = 40;

    /**
     * バージョン 1.5.2
     */
    public static final int Plus_1_5_2 = 50;

    /**
     * バージョン 1.6.0
     */
    public static final int Plus_1_6_0 = 60;

    /**
     * バージョン 1.6.3
     */
    public static final int Plus_1_6_3 = 70;

    /**
     * バージョン 1.6.4
     */
    public static final int Plus_1_6_4 = 80;

    /**
     * バージョン 1.6.4.5
     */
    public static final int Plus_1_6_4_5 = 90;

    /**
     * バージョン 1.7.6.5
     */
    public static final int Plus_1_7_6_5 = 100;

    /**
     * バージョン 1.8.1
     */
    public static final int Plus_1_8_1 = 110;

    /**
     * バージョン 1.8.5.7
     */
    public static final int Plus_1_8_5_7 = 120;

    /**
     * バージョン 1.9.3
     */
    public static final int Plus_1_9_3 = 130;

    /**
     * バージョン 1.9.3.5
     */
    public static final int Plus_1_9_3_5 = 131;

    /**
     * バージョン 1.9.4
     */
    public static final int Plus_1_9_4 = 132;

    /**
     * バージョン 1.9.4.1
     */
    public static final int Plus_1_9_4_1 = 133;
}
