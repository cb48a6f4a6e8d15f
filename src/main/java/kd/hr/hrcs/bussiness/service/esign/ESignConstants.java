package kd.hr.hrcs.bussiness.service.esign;

public final class ESignConstants {

    /** Preset seal type (hrcs_sealtype) of the legal representative's seal. */
    public static final long SEAL_TYPE_ID_LEGAL = 1010L;

    private ESignConstants() {
    }
}
