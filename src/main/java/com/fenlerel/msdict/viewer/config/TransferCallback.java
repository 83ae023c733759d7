/*
 * Declares the callbacks through which a transfer reports a form request, response data, progress
 * counts, finish, cancel, pause, completion or abort, and asks for a decoder or font.
 */
package com.fenlerel.msdict.viewer.config;

import com.fenlerel.layout.MarkupNode;

import java.io.InputStream;

public interface TransferCallback
{
	public void onRequest(String url, MarkupNode outerFormNode, String defaultValues);
	public void onData(String url, int response, InputStream in);
	public void onProgress(int n);
	public void onBytes(long totalRead, long totalSize);
	public void onFinish(String url);
	public void onCancel();
	public void onPause2();
	public void onComplete();
	public void onAbort();
	public void createDecoder();
	public void findFont(String name);
}
