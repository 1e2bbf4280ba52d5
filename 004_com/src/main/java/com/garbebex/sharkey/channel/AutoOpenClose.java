package com.garbebex.sharkey.channel;

/**
 * 自动打开通道执行命令，命令执行完毕后关闭通道
 */
public abstract class AutoOpenClose<T> {
	
	/**
	 * 在{@linkplain IIccChannel#open()}和{@linkplain IIccChannel#close()}之间执行命令
	 * @return 命令执行结果
	 * @throws Exception 
	 */
	public  abstract T execute()throws Exception ;
}
