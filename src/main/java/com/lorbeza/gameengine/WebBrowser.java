/*
 * Shows an embedded WebView inside the owning GameActivity for native code and reports closing and
 * navigation back through native methods. Each public call runs on the caller's thread, updates
 * the open flag or URL at once, and posts the actual view work to the UI thread. Queued runnables
 * therefore check for a view that may not exist yet or may already be gone. An inner WebViewClient
 * intercepts link clicks, loads them itself and reports them. Optional transparency clears the
 * background and, where the platform has setLayerType, switches the view to a software layer
 * through reflection.
 */
package com.lorbeza.gameengine;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebBrowser
{
	private long			m_nativePtr;
	private final GameActivity m_owner;
	
	private WebView			m_view;
	private boolean			m_open;
	private String			m_url;
	private boolean			m_transparent;
	
	//	Native notification
	public final native void onClose();
	public final native void onNavigate( String url );
	
	private class WbEventHandler extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			if( (view != null) && m_open ) {
				Application.trace( "WebBrowser.WbEventHandler.shouldOverrideUrlLoading(\"%s\")", url );
				view.loadUrl( url );
				updateTransparency();
				Application.runInUiThread( new Runnable() {
					@Override public void run() {
						m_url = url;
						onNavigate( m_url );
					}
				} );
			}
			// Always claims the URL, so the WebView never navigates on its own; links are ignored
			// once the browser is closed.
			return true;
		}
	}

	private static final Method s_setLayerTypeMethod;
	private static Object[] s_setLayerTypeParameters;
	/**
	 * Looked up by reflection so the class still loads where WebView lacks setLayerType; in that
	 * case transparency only sets the background color.
	 */
	static
	{
		Method method = null;
		try {
			method = WebView.class.getMethod( "setLayerType", Integer.TYPE, Paint.class );
		} catch( NoSuchMethodException ex ) {}

	    s_setLayerTypeMethod = method;
	    if( s_setLayerTypeMethod != null ) {
	    	s_setLayerTypeParameters = new Object[] { View.LAYER_TYPE_SOFTWARE, null };
	    } else {
	    	s_setLayerTypeParameters = null;
	    }
	}
	private final void updateTransparency()
	{
		if( m_transparent ) {
			m_view.setBackgroundColor( Color.TRANSPARENT );
			if( s_setLayerTypeMethod != null ) {
				try {
					s_setLayerTypeMethod.invoke( m_view, s_setLayerTypeParameters );
				} catch( IllegalArgumentException | IllegalAccessException | InvocationTargetException ex ) {}
			}
		}
	}
	
	public WebBrowser( GameActivity owner_ ) {
		Application.trace( "WebBrowser.<ctor>()" );
		
		if( owner_ == null ) {
			throw new NullPointerException();
		}

		m_owner = owner_;
	}
	
	//	------------------------------------------------------------
	//	Public/protected API
	//	------------------------------------------------------------
	public final void close()
	{
		Application.trace( "WebBrowser.close()" );
		
		if( m_open ) {
			Application.runInUiThread( new Runnable() {
				@Override public void run() {
					if( m_view != null ) {
						m_owner.removeView( m_view );
						m_view.destroy();
						m_view = null;
					}
					onClose();
				}
			} );
			// Cleared before the runnable runs, so a second close does not queue another removal.
			m_open = false;
		}
	}
	public final String getUrl()
	{
		Application.trace( "WebBrowser.getUrl()" );
		return m_url;
	}
	public final boolean isOpen()
	{
		Application.trace( "WebBrowser.isOpen()" );
		return m_open;
	}
	public final void navigate( final String url )
	{
		Application.trace( "WebBrowser.navigate(\"%s\")", url );

		if( m_open ) {
			Application.runInUiThread( new Runnable() {
				@Override public void run() {
					if( m_view != null ) {
						m_view.loadUrl( url );
						updateTransparency();
					}
				}
			} );
			m_url = url;
			onNavigate( url );
		}
	}
	public final void open( final int x, final int y, final int width, final int height, boolean transparent_ )
	{
		Application.trace( "WebBrowser.open(%d, %d, %d, %d)", x, y, width, height );

		if( !m_open ) {
			m_transparent = transparent_;
			Application.runInUiThread( new Runnable() {
				@Override public void run() {
					m_view = new WebView( m_owner );
					// No URL is loaded here; navigate must follow, and the transparency flag is
					// applied on each load.
					m_view.setInitialScale( 100 );
					m_owner.addView( m_view, x, y, width, height );
					m_view.setWebViewClient( new WbEventHandler() );
					m_view.getSettings().setJavaScriptEnabled( true );
					m_view.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
					m_view.getSettings().setBuiltInZoomControls( true );
				}
			} );
			// Set at once although the view appears later, so navigate and placement calls queue
			// behind its creation.
			m_open = true;
		}
	}
	public final void refresh()
	{
		Application.trace( "WebBrowser.refresh()" );
		
		if( m_open ) {
			Application.runInUiThread( new Runnable() {
				@Override public void run() {
					if( m_view != null ) {
						m_view.reload();
					}
				}
			} );
		}
	}
	public final void setPlacement( final int x, final int y, final int width, final int height )
	{
		Application.trace( "WebBrowser.setPlacement(%d, %d, %d, %d)", x, y, width, height );
		
		if( m_open ) {
			Application.runInUiThread( new Runnable() {
				@Override public void run() {
					if( m_view != null ) {	
						m_owner.moveView( m_view, x, y, width, height );
					}
				}
			} );
		}
	}
	public final void update()
	{
	}
}
