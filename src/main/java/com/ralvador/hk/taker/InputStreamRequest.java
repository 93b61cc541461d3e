package com.ralvador.hk.taker;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A Volley request that hands back the raw bytes of the reply (chart and product images).
 * POST callers override getParams(), which Volley sends form-encoded.
 */
public class InputStreamRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> mListener;

	public InputStreamRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] data) {
		mListener.onResponse(data);
	}
}
