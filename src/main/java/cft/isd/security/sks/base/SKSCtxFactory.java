package cft.isd.security.sks.base;

public final class SKSCtxFactory {

	private SKSCtxFactory() {
	}

	/**
	 * Each call gives a new context with its own engine context.
	 */
	public static SKSCtx newInstance() {
		return new SKSCtxImpl();
	}
}
