package jp.ralnovio.abook.abv.bl.common.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ABVExceptionCodeTest {

    @Test
    public void mapsResponseCodesAndStatuses() {
        assertEquals(ABVExceptionCode.S_E_ACMS_0400, ABVExceptionCode.fromResponseCode(400));
        assertEquals(ABVExceptionCode.S_E_ACMS_0401, ABVExceptionCode.fromResponseCode(401));
        assertEquals(ABVExceptionCode.S_E_ACMS_0403, ABVExceptionCode.fromResponseCode(403));
        assertEquals(ABVExceptionCode.S_E_ACMS_0404, ABVExceptionCode.fromResponseCode(404));
        assertEquals(ABVExceptionCode.S_E_ACMS_0500, ABVExceptionCode.fromResponseCode(503));
        assertEquals(ABVExceptionCode.S_E_ACMS_0001, ABVExceptionCode.fromResponseCode(409));
        assertEquals(404, new ABVException(ABVExceptionCode.S_E_ACMS_0404).getHttpStatus());
        assertEquals(0, new ABVException(ABVExceptionCode.P_E_ACMS_P001).getHttpStatus());
    }

    @Test
    public void keepsTheOrdinalsProjectListActivitySwitchesOn() {
        assertEquals(26, ABVExceptionCode.S_E_ACMS_0001.ordinal());
        assertEquals(38, ABVExceptionCode.P_E_ACMS_P001.ordinal());
        assertEquals(39, ABVExceptionCode.P_E_ACMS_P002.ordinal());
    }

    @Test
    public void messageDefaultsToTheCodeName() {
        assertEquals("C_E_SECURITY_1001", new ABVException(ABVExceptionCode.C_E_SECURITY_1001).getMessage());
        assertEquals("S_E_ACMS_L001", new ABVException(ABVExceptionCode.S_E_ACMS_L001, new RuntimeException("x")).getMessage());
        assertEquals("contentId:3", new ABVException(ABVExceptionCode.C_E_CONTENT_1002, "contentId:3").getMessage());
        assertEquals("server is disconnected.", new NetworkDisconnectedException("server is disconnected.").getMessage());
    }
}
