/*
 * Builds HttpClient requests against userUrl, each with the same client headers taken from string
 * resources and AppHelper. buildGetRequest turns the map into a query string;
 * buildAutoLoginRequest puts login_id in the path and the stored session id in the query;
 * buildPostRequest puts every entry but the password in the query and sends login_name and
 * password as a form body. The URL fields are public, static and mutable, so a change made
 * elsewhere applies to every later request; only userUrl is read here.
 */
package com.oblalor.android.lib.network;

import android.content.Context;

import com.oblalor.android.R;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.login.UserSessionStore;
import com.oblalor.android.lib.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class RequestFactory
{
  public static String dataSharingUrl = "http://ds.service.example:80/DataSharing.aspx";

  public static String userUrl = "http://users.service.example:80/users";

  public static String logUrl = "http://logs.service.example/ClientLog.ashx";

  public static String dataShareUrl = "http://datashare.service.example/datashare/";

  public static String commercialLogUrl = "http://commerce-log.service.example/clientcommerciallog.ashx";

  public static String dataShareAltUrl = "http://datashare.service.example/datashare/";

  public static String dataShareStaticUrl = "http://static.service.example/datashare/";

  public static String backendUrl = "http://backend.service.example/";

  /**
   * Keys and values are appended as given, in the map's iteration order: with no '?' in userUrl,
   * {a=1, b=2} in that order yields userUrl?a=1&b=2. A null map gives bare userUrl.
   */
  public static HttpUriRequest buildGetRequest(Context context, Map<String, String> map)
  {
    StringBuilder builder = new StringBuilder(userUrl);
    if (map != null)
    {
      // If userUrl already carries a query, the first pair is joined with '&' instead.
      boolean firstParam = userUrl.indexOf('?') == -1;
      for (String key : map.keySet())
      {
        String value = map.get(key);
        if (firstParam)
          builder.append('?');
        else
          builder.append('&');
        builder.append(key).append('=').append(value);
        firstParam = false;
      }
    }

    HttpUriRequest request = new HttpGet(builder.toString());
    // The first five headers are added even if a value is empty; userId, agency and clientTest are
    // skipped when null or empty.
    String cust = context.getResources().getString(R.string.customerId);
    String clientAgent = AppHelper.getClientAgent(context);
    String test = context.getResources().getString(R.string.test);
    String model = context.getResources().getString(R.string.model);
    String ver = context.getResources().getString(R.string.versionId);
    String agency = AppHelper.getAgencyId();
    request.addHeader("customerId", cust);
    request.addHeader("clientAgent", clientAgent);
    request.addHeader("versionId", ver);
    request.addHeader("model", model);
    request.addHeader("GjData-Version", "1.0");
    String userId = AppHelper.getUuid(context);
    if ((userId != null) && (userId.length() > 0))
      request.addHeader("userId", userId);
    if ((agency != null) && (agency.length() > 0))
      request.addHeader("agency", agency);
    if ((test != null) && (test.length() > 0))
      request.addHeader("clientTest", test);
    return request;
  }

  /**
   * With a map, the address becomes userUrl/GetUserInfo/<login_id>?session_id=<stored session id>;
   * a missing login_id is written as the text null. Other map entries are ignored.
   */
  public static HttpUriRequest buildAutoLoginRequest(Context context, Map<String, String> map)
  {
    StringBuilder builder = new StringBuilder(userUrl);
    if (map != null)
    {
      builder.append("/GetUserInfo/" + map.get("login_id") + "?session_id=" + UserSessionStore.getSessionId(context));
      // The session id is left out of the log.
      LogUtil.info("buf", "buf getAutoLoginRequestWithHeaderCredit=" + builder.substring(0, builder.lastIndexOf("?session_id=")));
    }
    String cust = context.getResources().getString(R.string.customerId);
    String clientAgent = AppHelper.getClientAgent(context);
    String test = context.getResources().getString(R.string.test);
    String model = context.getResources().getString(R.string.model);
    String ver = context.getResources().getString(R.string.versionId);
    String agency = AppHelper.getAgencyId();
    HttpUriRequest request = new HttpGet(builder.toString());
    request.addHeader("customerId", cust);
    request.addHeader("clientAgent", clientAgent);
    request.addHeader("versionId", ver);
    request.addHeader("model", model);
    request.addHeader("GjData-Version", "1.0");
    String userId = AppHelper.getUuid(context);
    if ((userId != null) && (userId.length() > 0))
      request.addHeader("userId", userId);
    if ((agency != null) && (agency.length() > 0))
      request.addHeader("agency", agency);
    if ((test != null) && (test.length() > 0))
      request.addHeader("clientTest", test);
    return request;
  }

  /**
   * The map must be non-null, because the body below reads login_name and password from it.
   */
  public static HttpUriRequest buildPostRequest(Context context, Map<String, String> map)
  {
    StringBuilder builder = new StringBuilder(userUrl);
    if (map != null)
    {
      boolean firstParam = userUrl.indexOf('?') == -1;
      for (String key : map.keySet())
      {
        String value = map.get(key);
        // The password goes in the body alone, never in the address.
        if (key.equals("password"))
          continue;
        if (firstParam)
          builder.append('?');
        else
          builder.append('&');
        builder.append(key).append('=').append(value);
        firstParam = false;
      }
    }

    // Apart from the skipped password the query is built as in buildGetRequest, so login_name is
    // sent in both the query and the body.
    HttpPost post = new HttpPost(builder.toString());
    String cust = context.getResources().getString(R.string.customerId);
    String clientagent = AppHelper.getClientAgent(context);
    String test = context.getResources().getString(R.string.test);
    String model = context.getResources().getString(R.string.model);
    String ver = context.getResources().getString(R.string.versionId);
    String agencyid = AppHelper.getAgencyId();
    post.addHeader("customerId", cust);
    post.addHeader("clientAgent", clientagent);
    post.addHeader("versionId", ver);
    post.addHeader("model", model);
    post.addHeader("GjData-Version", "1.0");
    String guid = AppHelper.getUuid(context);
    if ((guid != null) && (guid.length() > 0))
    	post.addHeader("userId", guid);
    if ((agencyid != null) && (agencyid.length() > 0))
    	post.addHeader("agency", agencyid);
    if ((test != null) && (test.length() > 0))
    	post.addHeader("clientTest", test);
    try
    {
      // Form body login_name=<value>&password=<value>, values unencoded; a missing key is sent as
      // the text null.
      StringEntity entity = new StringEntity("login_name=" + map.get("login_name") + "&" + "password" + "=" + map.get("password"));
      entity.setContentType("application/x-www-form-urlencoded");
      post.setEntity(entity);
    }
    catch (UnsupportedEncodingException e)
    {
      // If the entity cannot be built, the post is returned with no body.
      e.printStackTrace();
    }
    return post;
  }
}
