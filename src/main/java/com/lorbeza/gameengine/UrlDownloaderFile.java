/*
 * Streams a download into a file and counts the bytes written. The file is created in the
 * constructor before the thread starts and is closed by onCompletion on success and failure alike,
 * so a failed download leaves the bytes received so far; getData is always null.
 */
package com.lorbeza.gameengine;

import java.io.File;
import java.io.FileOutputStream;

public class UrlDownloaderFile extends UrlDownloader
{
	private File m_file;
	private FileOutputStream m_stream;
	private int m_size;	
	
	public UrlDownloaderFile(String url, String fileName, int timeout, String httpMethod, String[] httpHeaders, byte[] httpPostData) throws Exception
	{
		super(url, timeout, httpMethod, httpHeaders, httpPostData);
		
		m_file = new File(fileName);
		m_stream = new FileOutputStream(m_file);
		startThread();
	}

	@Override
	protected void onDataReceived(byte[] data, int size) throws Exception
	{
		m_stream.write(data, 0, size);
		m_size += size;
	}

	@Override
	protected void onCompletion() throws Exception
	{
		m_stream.close();
		m_stream = null;
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataSize()
	{
		return m_size;
	}

}
