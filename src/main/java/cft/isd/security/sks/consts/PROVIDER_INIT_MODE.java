package cft.isd.security.sks.consts;

/**
 * The ordinal is passed to the engine, so keep these constants in this order.
 */
public enum PROVIDER_INIT_MODE
{
    FOR_SIGN,			 /* for use signature and verification */
    FOR_VERIFY,			/* for verification only */
}
