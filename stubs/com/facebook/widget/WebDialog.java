/*
 * Stand-in for the Facebook SDK's web dialogs (a sign-in service that is not rebuilt here). There
 * is no web here: show() completes at once as sent, with an id made here. The requests dialog
 * gives "request" (the id) and "response" (that result as JSON text: the id, and as "to" the
 * recipients that the params' "to" names, comma-separated), the feed dialog "post_id".
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WebDialog
{
	private final OnCompleteListener m_listener;
	private final Bundle m_values;

	public interface OnCompleteListener
	{
		public void onComplete(Bundle values, FacebookException error);
	}

	private static abstract class Builder<T extends Builder<T>>
	{
		protected OnCompleteListener m_listener;

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener)
		{
			m_listener = listener;
			return (T) this;
		}

		protected abstract Bundle sentValues(String id);

		public WebDialog build()
		{
			return new WebDialog(m_listener, sentValues(UUID.randomUUID().toString()));
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder>
	{
		private final Bundle m_params;

		/**
		 * Context and session are unused here, whereas the SDK's builder throws on a session that
		 * is not open.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle params)
		{
			m_params = params;
		}

		@Override
		protected Bundle sentValues(String id)
		{
			Map<String, Object> response = new LinkedHashMap<String, Object>();
			response.put("request", id);
			String to = m_params.getString("to");
			if (to != null && !to.isEmpty())
			{
				response.put("to", Arrays.asList(to.split(",")));
			}
			Bundle values = new Bundle();
			values.putString("request", id);
			values.putString("response", new JSONObject(response).toString());
			return values;
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder>
	{
		/**
		 * The params are unused too.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params)
		{
		}

		@Override
		protected Bundle sentValues(String id)
		{
			Bundle values = new Bundle();
			values.putString("post_id", id);
			return values;
		}
	}

	private WebDialog(OnCompleteListener listener, Bundle values)
	{
		m_listener = listener;
		m_values = values;
	}

	public void show()
	{
		if (m_listener != null)
		{
			m_listener.onComplete(m_values, null);
		}
	}
}
