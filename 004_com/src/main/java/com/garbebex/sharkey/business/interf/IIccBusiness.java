package com.garbebex.sharkey.business.interf;

/**
 * Card business over an IIccChannel.
 */
public interface IIccBusiness {

	/** The purse balance in yuan, or "" when it cannot be read. */
	public String getBalance();
}
