/*
 * Collects a download in a growing byte array, which getData hands out only after the download has
 * reached STATE_DONE.
 */
package com.lorbeza.gameengine;

import java.util.Arrays;

public class UrlDownloaderMemory extends UrlDownloader
{
	private volatile byte[] m_data;
	private volatile int m_size;
	
	public UrlDownloaderMemory(String url, int timeout, String httpMethod, String[] httpHeaders, byte[] httpPostData) throws Exception
	{
		super(url, timeout, httpMethod, httpHeaders, httpPostData);
		startThread();
	}
	
	@Override
	protected void onDataReceived(byte[] data, int size) throws Exception
	{
		// Capacity doubles from 1 until the data fits: a first 1000-byte chunk gives 1024, and a
		// second gives 2048 with the old bytes copied over.
		int newSize = 1;
		
		if (m_data != null)
			newSize = m_data.length;
		
		while (m_size + size > newSize)
			newSize *= 2;
		if (m_data == null)
			m_data = new byte[newSize];
		else if (m_data.length != newSize)
		{
			m_data = Arrays.copyOf(m_data, newSize);
		}
		System.arraycopy(data, 0, m_data, m_size, size);
		m_size += size;
	}

	@Override
	protected void onCompletion() throws Exception
	{
		
	}

	@Override
	public byte[] getData()
	{
		// The array can be longer than the data; only the first getDataSize bytes are content.
		return getState() == STATE_DONE ? m_data : null;
	}

	@Override
	public int getDataSize()
	{
		return m_size;
	}

}
