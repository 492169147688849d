/*
 * Holds the tokens a provider returns. Its JSON form is written and read with plain Gson using the
 * snake_case names. parse merges a JSON text into the existing fields, and getHeaders turns the
 * stored header value into an Authorization header.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import http.HttpHeader;

/**
 * Token set from a provider's token endpoint, stored as JSON in the pref "AuthProvider_<id>".
 */
public class Credentials
{
	/**
	 * Has no SerializedName, so its JSON key is the field name as written.
	 */
	public String authorizationHeader;
	@SerializedName("sap_token")
	public String sapToken;
	@SerializedName("access_token")
	public String accessToken;
	@SerializedName("token_type")
	public String tokenType;

	/**
	 * Fills the fields present in the JSON; true when a token or header is set.
	 */
	public boolean parse(String json)
	{
		try
		{
			// Only keys that are present and non-null overwrite, so a partial update keeps the
			// earlier values; for example, parsing {"access_token":"b"} keeps an existing
			// sapToken.
			Credentials parsed = new Gson().fromJson(json, Credentials.class);
			if (parsed == null)
				return false;
			if (parsed.authorizationHeader != null) authorizationHeader = parsed.authorizationHeader;
			if (parsed.sapToken != null) sapToken = parsed.sapToken;
			if (parsed.accessToken != null) accessToken = parsed.accessToken;
			if (parsed.tokenType != null) tokenType = parsed.tokenType;
		}
		catch (Exception e)
		{
			// Gson fails before any field is assigned, so malformed JSON leaves the object
			// unchanged.
			return false;
		}
		// True when any one credential is non-empty; tokenType alone does not count.
		return StringUtils.isNotEmpty(authorizationHeader) || StringUtils.isNotEmpty(accessToken) || StringUtils.isNotEmpty(sapToken);
	}

	public String toJson()
	{
		return new Gson().toJson(this);
	}

	public List<HttpHeader> getHeaders()
	{
		List<HttpHeader> headers = new ArrayList<>();
		// Only the stored header is sent; accessToken and sapToken never become headers here.
		if (StringUtils.isNotEmpty(authorizationHeader))
			headers.add(new HttpHeader("Authorization", authorizationHeader));
		return headers;
	}

	public String getAccessToken()
	{
		return accessToken;
	}
}
