/*
 * Downloads a URL on its own thread, passes the bytes to subclass callbacks, and ends with a final
 * state that callers poll. startThread runs threadProc, which opens and configures the connection.
 * Connecting, opening the stream and each read then run as tasks on a single-thread executor, so
 * the download thread can check the timeout and the abort flag every 50 ms while it waits. Each
 * chunk goes to onDataReceived, and at the end onCompletion always runs before the connection,
 * stream and executor are released. getState reports STATE_RUNNING while the thread lives and the
 * stored final state afterwards, and cancel sets the abort flag and joins the thread.
 */
package com.lorbeza.gameengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class UrlDownloader
{
	/**
	 * Final outcomes stored in m_state; STATE_RUNNING is only produced by getState while the
	 * download thread is alive.
	 */
	public static final int STATE_RUNNING = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_TIMEDOUT = 3;
	public static final int STATE_SOCKETERROR = 4;
	public static final int STATE_IOERROR = 5;
	
	/**
	 * 50 ms in nanoseconds: the longest wait on a pending task before the abort flag is checked
	 * again.
	 */
	private static final long ABORT_CHECK_DELAY = 1000 * 1000 * 50;
	
	private String 		m_url;
	private int			m_timeout;
	private String		m_httpMethod;
	private String[]	m_httpHeaders;
	private byte[]		m_httpPostData;
	private Thread		m_thread;
	private volatile int m_state;
	/**
	 * Set by cancel on the caller's thread and read by the download thread, hence volatile.
	 */
	private volatile boolean m_abort;
	
	public UrlDownloader(String url, int timeout, String httpMethod, String[] httpHeaders, byte[] httpPostData) throws Exception
	{
		m_url = url;
		m_timeout = timeout;
		m_httpMethod = httpMethod;
		m_httpHeaders = httpHeaders;
		m_httpPostData = httpPostData;
	}
	
	private static class ConnectCb implements Callable<Object>
	{
		private final URLConnection m_connection;
		
		public ConnectCb(URLConnection connection)
		{
			m_connection = connection;
		}
		
		@Override
		public Object call() throws Exception
		{
			m_connection.connect();
			return null;
		}
	}
	
	private static class OpenStreamCb implements Callable<InputStream>
	{
		private final URLConnection m_connection;
		
		public OpenStreamCb(URLConnection connection)
		{
			m_connection = connection;
		}
		
		@Override
		public InputStream call() throws Exception
		{
			return m_connection.getInputStream();
		}
	}
	
	private static class ReadCb implements Callable<Integer>
	{
		/**
		 * One 64 KiB buffer is reused for every read, so onDataReceived must consume or copy the
		 * bytes before returning, because the next read overwrites them.
		 */
		public final byte[] buffer = new byte[1024 * 64];
		private final InputStream stream;
		
		public ReadCb(InputStream src)
		{
			stream = src;
		}
		
		@Override
		public Integer call() throws Exception
		{
			return stream.read(buffer);
		}
	}
	
	/**
	 * Releases the stream, the HTTP connection and the executor; a failing close is ignored so the
	 * later steps still run, and shutdown does not interrupt a worker already blocked in a task.
	 */
	private static class CleanupCb implements Runnable
	{
		private final URLConnection m_cleanupConnection;
		private final InputStream m_cleanupStream;
		private ExecutorService m_cleanupExecutor;
		
		public CleanupCb(URLConnection connection, InputStream stream, ExecutorService exe)
		{
			m_cleanupConnection = connection;
			m_cleanupStream = stream;
			m_cleanupExecutor = exe;
		}
		
		@Override
		public void run()
		{
			if (m_cleanupStream != null)
			{
				try
				{
					m_cleanupStream.close();
				}
				catch (IOException e)  { }
			}
			if (m_cleanupConnection != null && m_cleanupConnection instanceof HttpURLConnection)
				((HttpURLConnection)m_cleanupConnection).disconnect();
			if (m_cleanupExecutor != null)
				m_cleanupExecutor.shutdown();
		}
		
		public void setExecutor(ExecutorService exe)
		{
			m_cleanupExecutor = exe;
		}
	}
	
	protected abstract void onDataReceived(byte[] data, int size) throws Exception;
	protected abstract void onCompletion() throws Exception;
	
	public abstract byte[] getData();
	public abstract int getDataSize();
	
	/**
	 * Submits cb and waits in slices. It returns the task's result, rethrows its failure as
	 * ExecutionException, throws TimeoutException when the overall budget runs out, or throws
	 * InterruptedException once m_abort is seen; in the last two cases it first cancels the task
	 * with interruption.
	 */
	private final <T> T callWithAbortCheck(ExecutorService exe, Callable<T> cb) throws TimeoutException, InterruptedException, ExecutionException
	{
		final Future<T> future;
		final boolean hasTimeout;
		final long timeout;
		
		hasTimeout = (m_timeout != 0);
		// m_timeout is in milliseconds, the same unit the connection timeouts take; 0 means no
		// overall deadline, only abort checks.
		timeout = m_timeout * 1000L * 1000L;
		
		long startTime = 0;
		
		if (hasTimeout)
		{
			startTime = System.nanoTime();
		}
		
		future = exe.submit(cb);
		
		for (;;)
		{
			long delay;
			
			if (hasTimeout)
			{
				delay = timeout - (System.nanoTime() - startTime);
				if (delay <= 0)
				{
					future.cancel(true);
					throw new TimeoutException();
				}
			
				// For example, m_timeout 120 gives waits of 50, 50 and 20 ms, after which delay is
				// zero or less and the call times out.
				delay = Math.min(delay, ABORT_CHECK_DELAY);
			}
			else
			{
				delay = ABORT_CHECK_DELAY;
			}
			
			try
			{
				return future.get(delay, TimeUnit.NANOSECONDS);
			}
			catch (TimeoutException e)
			{
			}
			
			if (m_abort)
			{
				future.cancel(true);
				throw new InterruptedException();
			}
		}
	}
	
	/**
	 * Turns a SocketTimeoutException raised by the connection's own timeouts into
	 * TimeoutException, so both kinds of timeout end as STATE_TIMEDOUT.
	 */
	private final <T> T callWithAbortCheckOnSocket(ExecutorService exe, Callable<T> cb) throws TimeoutException, InterruptedException, ExecutionException
	{
		try
		{
			return callWithAbortCheck(exe, cb);
		}
		catch (ExecutionException e)
		{
			Throwable cause = e.getCause();
			
			if (cause != null && cause instanceof SocketTimeoutException)
			{
				TimeoutException e2 = new TimeoutException();
				
				e2.initCause(cause);
				throw e2;
			}
			
			throw e;
		}		
	}
	
	protected final void threadProc()
	{
		URLConnection connection = null;
		InputStream stream = null;		
		ExecutorService exe = null;
		boolean onData = false;
		
		try
		{
			// Any exception before the read loop leaves this state; the catch below sets it again
			// anyway.
			m_state = STATE_SOCKETERROR;
			connection = new URL(m_url).openConnection();
			connection.setConnectTimeout(m_timeout);
			connection.setReadTimeout(m_timeout);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				
				if (m_httpMethod != null)
					httpConnection.setRequestMethod(m_httpMethod);
				
				if (m_httpHeaders != null)
				{
					// Headers come as name, value pairs at even and odd indices; an odd length
					// throws at the last name and ends as STATE_SOCKETERROR.
					for (int i = 0; i < m_httpHeaders.length; i += 2)
						httpConnection.setRequestProperty(m_httpHeaders[i], m_httpHeaders[i + 1]);
				}
				
				if (m_httpPostData != null)
				{
					httpConnection.setDoOutput(true);
					// The body is written here on the download thread, before the executor exists,
					// so only the connection timeouts bound it and m_abort is not checked.
					OutputStream out = httpConnection.getOutputStream();

					out.write(m_httpPostData);
					out.flush();
					out.close();
				}
			}
			// A single worker thread runs connect, open and the reads one after another on the
			// same connection.
			exe = Executors.newSingleThreadExecutor();
						
			try
			{
				callWithAbortCheckOnSocket(exe, new ConnectCb(connection));
			}
			catch (TimeoutException e)
			{
				m_state = STATE_TIMEDOUT;
				return;
			}
			catch (InterruptedException e)
			{
				m_state = STATE_CANCELLED;
				return;
			}
			
			try
			{
				stream = callWithAbortCheckOnSocket(exe, new OpenStreamCb(connection));
			}
			catch (TimeoutException e)
			{
				m_state = STATE_TIMEDOUT;
				return;
			}
			catch (InterruptedException e)
			{
				m_state = STATE_CANCELLED;
				return;
			}
			
			ReadCb readCb = new ReadCb(stream);
			
			for (;;)
			{
				int received;
				
				// Checked between chunks too, since a fast stream may finish each read before the
				// first 50 ms check inside callWithAbortCheck.
				if (m_abort)
				{
					m_state = STATE_CANCELLED;
					return;
				}
				
				try
				{
					received = callWithAbortCheckOnSocket(exe, readCb);
				}
				catch (TimeoutException e)
				{
					m_state = STATE_TIMEDOUT;
					return;
				}
				catch (InterruptedException e)
				{
					m_state = STATE_CANCELLED;
					return;
				}
				
				if (received == -1)
				{
					m_state = STATE_DONE;
					return;
				}
				// Marks time spent inside the subclass callback, so the catch can tell its
				// failures (STATE_IOERROR) from network ones (STATE_SOCKETERROR), including read
				// errors wrapped in ExecutionException.
				onData = true;
				onDataReceived(readCb.buffer, received);
				onData = false;
			}
		}
		catch (Exception e)
		{
			if (onData)
				m_state = STATE_IOERROR;
			else
				m_state = STATE_SOCKETERROR;
			return;
		}
		finally
		{
			try
			{
				// Runs on every exit path, before cleanup; its exceptions are dropped so they
				// cannot change the state already set.
				onCompletion();
			}
			catch (Exception e)
			{			
			}
			
			CleanupCb cleanup = new CleanupCb(connection, stream, exe);
			
			// On success the read loop has seen end of stream and no task is pending, so cleanup
			// runs on this thread.
			if (m_state == STATE_DONE)
			{
				cleanup.run();
			}
			else
			{
				// Cleanup after failure or cancel may block, so run it off this thread, and off exe,
				// whose worker may still be blocked in the step that the cleanup ends.
				new Thread(cleanup).start();
			}
		}
	}
	
	/**
	 * Subclasses call this at the end of their constructor, after their own fields are ready,
	 * because the thread calls their callbacks at once; getState and cancel need m_thread, so they
	 * must not be called before it.
	 */
	protected final void startThread()
	{
		m_thread = new Thread(new Runnable() {
	
			@Override
			public void run() {
				threadProc();
			}
			
		});
		m_thread.setName(String.format("Url Download Thread: %s", m_url));
		m_thread.start();
	}
	
	/**
	 * Get request state; STATE_RUNNING while the download thread is alive
	 */
	
	public final int getState()
	{
		return m_thread.isAlive() ? STATE_RUNNING : m_state;
	}
	
	/**
	 * Cancel the request and wait for the download thread to end
	 */
	
	public final void cancel() throws Exception
	{
		// join waits until threadProc has returned and onCompletion has run, but not for a
		// detached cleanup thread.
		m_abort = true;
		m_thread.join();
	}
}
