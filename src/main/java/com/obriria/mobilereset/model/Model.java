/*
 * Sends SOAP requests to a password-reset server on background threads and reports each outcome
 * through callbacks. Every public operation first runs retrieveIPAddress, which posts GetUserIP
 * and stores the returned address; only then does it build and post its own envelope, because the
 * authorization token hashes that stored address. performRequest picks the target URL, adds an
 * HMAC-SHA256 token when asked, and reads the whole response, from which parseAnswerAsString cuts
 * one tag's text. State is shared through the SetupInfo, SessionInfo and Settings singletons and
 * through this object's address and temp credential fields.
 */
package com.obriria.mobilereset.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

//********************************************************************************************************************************************************
// Model class - Class for perform requests to MobileReset server.
//********************************************************************************************************************************************************
public class Model
{
  //------------------------------------------------------------------------------------------------------------------------------------------------------
  // Type of operations.
  //------------------------------------------------------------------------------------------------------------------------------------------------------
  public enum Operation
  {
    /**
     * Each constant's name is sent twice: as the "op" query parameter of the URL and as the method
     * name hashed into the token, so renaming a constant changes the request on the wire.
     */
    GetUserIP,
    ValidateRegistration,
    GetConfigInfo,
    GetKBAText,
    GetTargetList,
    ValidateKBAAnswers,
    /**
     * performAction treats these two values as a pair: UnlockAccount builds the unlock envelope,
     * and any other value builds the ResetPassword envelope.
     */
    UnlockAccount,
    ResetPassword,
  }

  //------------------------------------------------------------------------------------------------------------------------------------------------------
  // Request callback interface.
  //------------------------------------------------------------------------------------------------------------------------------------------------------
  private interface IRequestCallBack
  {
    /**
     * On the shown paths exactly one argument is non-null: the response text on success or the
     * exception on failure. It runs on the worker thread started by performRequest, not on the
     * caller's thread.
     */
    void done(String response, Exception e);
  }
  //------------------------------------------------------------------------------------------------------------------------------------------------------

  private static final String LOG_TAG = "MR_Model";

  /**
   * Created lazily by getInstance; there is no synchronization around creation.
   */
  private static Model mInstance = null;

  /**
   * Captured once at construction; performRequest reads registrationURL from it to pick the
   * endpoint and clears it after a registration request.
   */
  private SetupInfo setupInfo = SetupInfo.getInstance();
  /**
   * Set by each successful GetUserIP call and read by performRequest when hashing the token, so an
   * authorized request uses the address from the most recent lookup.
   */
  private String externalIPAddress;

  /**
   * These three fields are filled by validateRegistration from the registration token, and
   * performRequest reads them only while SetupInfo still holds a registration URL.
   */
  private String  temp_UserName;
  private String  temp_Password;
  private String  temp_Salt;

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Return instance of this class.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public static Model getInstance()
  {
    if(mInstance == null)
    {
      mInstance = new Model();
    }

    return mInstance;
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Return version of MobileReset server.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String getMobileResetServerVersion()
  {
    // Sent as the version element of GetConfigInfo only; the other envelopes take their version
    // from Settings.getApiVersion().
    return "1.1";
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Hash
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private byte[] hmac(String data, byte[] key)
  {
    try
    {
      // The message is hashed as UTF-8 bytes, so non-ASCII characters contribute several bytes
      // each.
      byte[] text = data.getBytes(Charset.forName("UTF-8"));

      // Any failure below is logged and thrown on with its own message, so that a request fails
      // with its cause (an empty salt gives "Empty key").
      Mac mac = Mac.getInstance("HmacSHA256");
      SecretKey secretKey = new SecretKeySpec(key, 0, key.length, "SHA-256");
      mac.init(secretKey);
      // HMAC-SHA256 always yields 32 bytes, which Base64 with NO_WRAP encodes as a 44-character
      // string ending in "=".
      return mac.doFinal(text);
    }
    catch(Exception e)
    {
      Log.e(LOG_TAG, e.getMessage());
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Generate token
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String generateToken(String sessionID, String username,  String methodName, String password,  String salt,  String ipAddress,  String userAgent, String ticks)
  {
    // Generate hash
    String hash = sessionID + ":" + username + ":" + methodName + ":" + ipAddress + ":" + userAgent + ":" + ticks;

    // Calc password string
    String passwordString = getHashedPassword(password, salt);

    // Calc key
    byte[] tokenKey = passwordString.getBytes(Charset.forName("UTF-8"));

    //  Token
    String hashLeft = Base64.encodeToString(hmac(hash, tokenKey), Base64.NO_WRAP);
    // Token layout: the HMAC message is six fields joined by ':', keyed with the UTF-8 bytes of
    // the hashed password. With username "u1" and ticks "100", the decoded token reads "<44-char
    // Base64 HMAC>:u1:100". The Base64 alphabet has no ':', so the first colon always ends the
    // HMAC part.
    String hashRight = username + ":" + ticks;
    // The whole string is Base64-encoded once more, producing the value that performRequest places
    // after "Basic ".
    String tempHash = hashLeft + ":" + hashRight;

    // Result
    return Base64.encodeToString(tempHash.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Generate hashed password using HMAC-SHA256.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String getHashedPassword(String password, String salt)
  {
    // The salt is both appended to the message ("secret" and "s1" give "secret:s1") and used as
    // the key. The 44-character Base64 result then becomes the key in generateToken. An empty salt
    // makes hmac throw.
    String key = password + ":" + salt;
    byte[] saltData = salt.getBytes(Charset.forName("UTF-8"));
    return Base64.encodeToString(hmac(key, saltData), Base64.NO_WRAP);
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Escape special XML characters in a value.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String escapeXml(String text)
  {
    // '&' is replaced first so the '&' inside the entities added afterwards is not escaped again.
    // "a<b&c" becomes "a&lt;b&amp;c". Null is returned as null.
    return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Retrieve IP address
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private void retrieveIPAddress(IRequestCallBack callBack)
  {
    // Without a registration URL the session service point depends on the current WiFi network
    if((setupInfo.registrationURL == null)||(setupInfo.registrationURL.isEmpty()))
    {
      // Reads the SSID through the Context last stored in Settings, so a Context must have been
      // saved there before any request is made without a registration URL.
      WifiManager wm = (WifiManager) Settings.getInstance().lastContext.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wm.getConnectionInfo();
      String ssid = info.getSSID();
      // Android quotes an SSID that reads as UTF-8; the configuration's wifiList holds plain names.
      if((ssid != null) && (ssid.length() > 1) && ssid.startsWith("\"") && ssid.endsWith("\""))
        ssid = ssid.substring(1, ssid.length() - 1);
      SessionInfo.getInstance().checkWiFiSSID(ssid);
    }

    // GetUserIP carries no parameters and is sent without authorization, because the address it
    // returns is itself one of the inputs to the token.
    String soapMessage =
      "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetUserIP xmlns='http://mobilereset.com/'/></soap:Body></soap:Envelope>";

    performRequest(soapMessage, false, Operation.GetUserIP,
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            // The result is unwrapped from one pair of braces ("{abc}" becomes "abc") and kept for
            // later token generation. A missing result tag stores "".
            externalIPAddress = parseAnswerAsString(answer, "GetUserIPResult", true);
            // Callers only check the error argument; the address reaches performRequest through
            // the field, not through this argument.
            callBack.done(externalIPAddress, null);
          }
          else
          {
            // A failed address lookup ends the chain, so the caller's real request is never sent.
            callBack.done(null, e);
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Validate registration
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void validateRegistration(final IServerAPICallback callback)
  {
    // The registration request is sent only after the address lookup succeeds; either failure is
    // reported once through doneValidateRegistration with the exception's message.
    retrieveIPAddress(
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            String soapMessage =
              "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><ValidateRegistration xmlns='http://mobilereset.com/'><sessionID>" +
                SessionInfo.getInstance().sessionID + "</sessionID></ValidateRegistration></soap:Body></soap:Envelope>";

            // A registration token "p:s" gives password "p" and salt "s". Missing parts become "",
            // and anything after a second colon is ignored. These fields must be set before
            // performRequest runs, because it reads them while the registration URL is still set.
            String[] hashComponents = setupInfo.registrationToken.split(":");
            temp_UserName = setupInfo.registrationMobilePhoneNumber;
            temp_Password = hashComponents.length > 0 ? hashComponents[0] : "";
            temp_Salt = hashComponents.length > 1 ? hashComponents[1] : "";

            // Authorized with the temp credentials; performRequest's finally block clears the
            // registration URL after this operation, whether it succeeded or failed.
            performRequest(soapMessage, true, Operation.ValidateRegistration,
              new IRequestCallBack()
              {
                @Override
                public void done(String answer, Exception e)
                {
                  if(e == null)
                  {
                    // The result text is passed on as returned, without braces; the caller decides
                    // what it means.
                    String res = parseAnswerAsString(answer, "ValidateRegistrationResult", true);
                    callback.doneValidateRegistration(res, null);
                  }
                  else
                  {
                    // Only the message reaches the caller; the exception object itself is dropped.
                    callback.doneValidateRegistration(null, e.getMessage());
                  }
                }
              });
          }
          else
          {
            callback.doneValidateRegistration(null, e.getMessage());
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Retrieve configuration.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void retrieveConfiguration(final String userID, final IServerAPICallback callback)
  {
    retrieveIPAddress(
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            // Uses the fixed version string from getMobileResetServerVersion, not the one from
            // Settings.
            String versionNumber = getMobileResetServerVersion();
            String soapMessage =
              "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
              "<soap:Body>" +
              "<GetConfigInfo xmlns='http://mobilereset.com/'>" +
              "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
              "<profileUID>" + userID + "</profileUID>" +
              "<version>" + versionNumber + "</version>" +
              "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
              "</GetConfigInfo>" +
              "</soap:Body>" +
              "</soap:Envelope>";

            // This request and the following ones are signed with the stored user credentials when
            // no registration URL is set.
            performRequest(soapMessage, true, Operation.GetConfigInfo,
              new IRequestCallBack()
              {
                @Override
                public void done(String answer, Exception e)
                {
                  if(e == null)
                  {
                    SessionInfo sessionInfo = SessionInfo.getInstance();
                    // The unwrapped result is handed to SessionInfo for parsing; loaded is set
                    // only when parsing succeeds.
                    String res = parseAnswerAsString(answer, "GetConfigInfoResult", true);
                    if(sessionInfo.parseConfigData(res))
                    {
                      sessionInfo.loaded = true;
                      callback.doneGetConfiguration(res, null);
                    }
                    else
                    {
                      // On a parse failure the raw result is discarded, and the caller gets a
                      // fixed message instead.
                      callback.doneGetConfiguration(null, "Error parsing authentification data.");
                    }
                  }
                  else
                  {
                    callback.doneGetConfiguration(null, e.getMessage());
                  }
                }
              });
          }
          else // error
          {
            callback.doneGetConfiguration(null, e.getMessage());
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Retrieve KBA questions from server.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void retrieveKBAQuestions(final IServerAPICallback callback)
  {
    retrieveIPAddress(
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            String soapMessage =
              "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
              "<soap:Body>" +
              "<GetKBAText xmlns='http://mobilereset.com/'>" +
              "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
              "<profileUID>" + Settings.getInstance().getUserID() + "</profileUID>" +
              "<version>" + Settings.getInstance().getApiVersion() + "</version>" +
              "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
              "</GetKBAText>" +
              "</soap:Body>" +
              "</soap:Envelope>";

            performRequest(soapMessage, true, Operation.GetKBAText,
              new IRequestCallBack()
              {
                @Override
                public void done(String answer, Exception e)
                {
                  if(e == null)
                  {
                    SessionInfo sessionInfo = SessionInfo.getInstance();
                    // Same shape as configuration retrieval: parseKBAQuestions must return true
                    // before loaded is set and the result is passed on.
                    String res = parseAnswerAsString(answer, "GetKBATextResult", true);
                    if(sessionInfo.parseKBAQuestions(res))
                    {
                      sessionInfo.loaded = true;
                      callback.doneRetrieveKBAQuestions(res, null);
                    }
                    else
                    {
                      callback.doneRetrieveKBAQuestions(null, "Error parsing KBA questions.");
                    }
                  }
                  else
                  {
                    callback.doneRetrieveKBAQuestions(null, e.getMessage());
                  }
                }
              });
          }
          else
          {
            callback.doneRetrieveKBAQuestions(null, e.getMessage());
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Retrieve targets from server.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void retrieveTargets(final IServerAPICallback callback)
  {
    retrieveIPAddress(
        new IRequestCallBack()
        {
          @Override
          public void done(String answer, Exception e)
          {
            if(e == null)
            {
              String soapMessage =
                  "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                      "<soap:Body>" +
                      "<GetTargetList xmlns='http://mobilereset.com/'>" +
                      "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
                      "<profileUID>" + Settings.getInstance().getUserID() + "</profileUID>" +
                      "<version>" + Settings.getInstance().getApiVersion() + "</version>" +
                      "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
                      "</GetTargetList>" +
                      "</soap:Body>" +
                      "</soap:Envelope>";

              performRequest(soapMessage, true, Operation.GetTargetList,
                  new IRequestCallBack()
                  {
                    @Override
                    public void done(String answer, Exception e)
                    {
                      // Unlike the other handlers, the result is not parsed into SessionInfo. On
                      // error the caller gets null and the message; on success it gets the
                      // unwrapped text and null.
                      callback.doneRetrieveTargets(e != null ? null : parseAnswerAsString(answer, "GetTargetListResult", true), e != null ? e.getMessage() : null);
                    }
                  });
            }
            else
            {
              callback.doneRetrieveTargets(null, e.getMessage());
            }
          }
        });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Send answers for KBA questions to server for validation.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void validateAnswers(final IServerAPICallback callback)
  {
    retrieveIPAddress(
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            // Get pairs of questions-answers
            SessionInfo sessionInfo = SessionInfo.getInstance();
            // The question count decides how many answers are read, capped at four slots. With two
            // questions, answers 0 and 1 are escaped and KBAAnswer03 and KBAAnswer04 are sent
            // empty. kbaAnswerList must hold at least that many entries, or get() throws.
            int answers = sessionInfo.kbaQuestionList.size();
            String kbaAnswer01 =  answers >= 1 ? escapeXml(sessionInfo.kbaAnswerList.get(0)) : "";
            String kbaAnswer02 =  answers >= 2 ? escapeXml(sessionInfo.kbaAnswerList.get(1)) : "";
            String kbaAnswer03 =  answers >= 3 ? escapeXml(sessionInfo.kbaAnswerList.get(2)) : "";
            String kbaAnswer04 =  answers >= 4 ? escapeXml(sessionInfo.kbaAnswerList.get(3)) : "";

            String soapMessage =
              "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                "<soap:Body>" +
                "<ValidateKBAAnswers xmlns='http://mobilereset.com/'>" +
                "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
                "<profileUID>" + Settings.getInstance().getUserID() + "</profileUID>" +
                "<KBAAnswer01>" + kbaAnswer01 + "</KBAAnswer01>" +
                "<KBAAnswer02>" + kbaAnswer02 + "</KBAAnswer02>" +
                "<KBAAnswer03>" + kbaAnswer03 + "</KBAAnswer03>" +
                "<KBAAnswer04>" + kbaAnswer04 + "</KBAAnswer04>" +
                "<version>" + Settings.getInstance().getApiVersion() + "</version>" +
                "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
                "</ValidateKBAAnswers>" +
                "</soap:Body>" +
                "</soap:Envelope>";

            performRequest(soapMessage, true, Operation.ValidateKBAAnswers,
              new IRequestCallBack()
              {
                @Override
                public void done(String answer, Exception e)
                {
                  if(e == null)
                  {
                    String res = parseAnswerAsString(answer, "ValidateKBAAnswersResult", true);
                    callback.doneValidateAnswers(res, null);
                  }
                  else
                  {
                    callback.doneValidateAnswers(null, e.getMessage());
                  }
                }
              });
          }
          else
          {
            callback.doneValidateAnswers(null, e.getMessage());
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Send request for reset password or unlock account.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public void performAction(final Operation operation, final String newPassword, final IServerAPICallback callback)
  {
    retrieveIPAddress(
      new IRequestCallBack()
      {
        @Override
        public void done(String answer, Exception e)
        {
          if(e == null)
          {
            SessionInfo sessionInfo = SessionInfo.getInstance();
            String soapMessage;
            // The language element is always "en", whatever the device locale.
            String deviceLanguage = "en";
            // Only the ResetPassword envelope uses this value; UnlockAccount ignores it.
            // escapeXml(null) stays null.
            String password = escapeXml(newPassword);

            // selectedTargetInfo must already be chosen; its name and user ID fill the target and
            // username elements of either envelope.
            if(operation == Operation.UnlockAccount)
              soapMessage =
                "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                  "<soap:Body>" +
                  "<UnlockAccount xmlns='http://mobilereset.com/'>" +
                  "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
                  "<profileUID>" + Settings.getInstance().getUserID() + "</profileUID>" +
                  "<target>" + sessionInfo.selectedTargetInfo.targetName + "</target>" +
                  "<username>" + sessionInfo.selectedTargetInfo.targetUserID + "</username>" +
                  "<version>" + Settings.getInstance().getApiVersion() + "</version>" +
                  "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
                  "</UnlockAccount>" +
                  "</soap:Body>" +
                  "</soap:Envelope>";
            else
              soapMessage =
                "<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                  "<soap:Body>" +
                  "<ResetPassword xmlns='http://mobilereset.com/'>" +
                  "<sessionID>" + SessionInfo.getInstance().sessionID + "</sessionID>" +
                  "<profileUID>" + Settings.getInstance().getUserID() + "</profileUID>" +
                  "<target>" + sessionInfo.selectedTargetInfo.targetName + "</target>" +
                  "<username>" + sessionInfo.selectedTargetInfo.targetUserID + "</username>" +
                  "<language>" + deviceLanguage + "</language>" +
                  "<password>" + password + "</password>" +
                  "<version>" + Settings.getInstance().getApiVersion() + "</version>" +
                  "<orgKey>" + Settings.getInstance().getRegOrgKey() + "</orgKey>" +
                  "</ResetPassword>" +
                  "</soap:Body>" +
                  "</soap:Envelope>";

            // Passing operation itself keeps the query parameter and the token's method name in
            // step with the envelope that was built.
            performRequest(soapMessage, true, operation,
              new IRequestCallBack()
              {
                @Override
                public void done(String answer, Exception e)
                {
                  if(e == null)
                  {
                    // The result tag is chosen by the same operation, so the answer is looked up
                    // in the tag matching the request that was sent.
                    String res =
                      operation == Operation.ResetPassword? parseAnswerAsString(answer, "ResetPasswordResult", true) :
                        parseAnswerAsString(answer, "UnlockAccountResult", true);

                    callback.donePerformAction(res, null);
                  }
                  else
                  {
                    callback.donePerformAction(null, e.getMessage());
                  }
                }
              });
          }
          else
          {
            callback.donePerformAction(null, e.getMessage());
          }
        }
      });
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Remove braces
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String removeBraces(String rawString)
  {
    // Only one outer pair is stripped: "{{a}}" becomes "{a}", "{}" becomes "", and "{a" or null is
    // returned unchanged.
    return  ((rawString != null) && !rawString.isEmpty() && rawString.startsWith("{") && rawString.endsWith("}")) ?
      rawString.substring(1, rawString.length() - 1) : rawString;
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Parse response and retrieve string value for tag.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String parseAnswerAsString(final String response, final String tagName)
  {
    // Tags are matched literally, so a tag carrying attributes or a namespace prefix is not found.
    String startTag = String.format("<%s>", tagName);
    String endTag = String.format("</%s>", tagName);

    int startPos = response.indexOf(startTag);
    int endPos = response.indexOf(endTag);

    // The first occurrence of each tag is used: "<R>x</R>" with tag "R" gives "x". A missing tag
    // gives "", and an end tag that appears before the start tag makes substring throw.
    return ((startPos >= 0) && (endPos >= 0)) ? response.substring(startPos + startTag.length(), endPos) : "";
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Parse response and retrieve string value for tag.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private String parseAnswerAsString(final String response, final String tagName, final boolean removeBraces)
  {
    // Both overloads return non-null for a non-null response, which the callbacks rely on when
    // passing results on.
    String rawString = parseAnswerAsString(response, tagName);
    return removeBraces ? removeBraces(rawString) : rawString;
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Parse response and retrieve all values for tag.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private List<String> parseAnswerAsArray(final String response, final String tagName)
  {
    // Collects the text between successive start and end tags in document order and skips empty
    // items: "<T>a</T><T></T><T>b</T>" gives [a, b]. Scanning stops at the first missing start or
    // end tag.
    List<String> result = new ArrayList<>();

    String startTag = String.format("<%s>", tagName);
    String endTag = String.format("</%s>", tagName);

    int currentPos = 0;
    while(currentPos < response.length())
    {
      int startPos = response.indexOf(startTag, currentPos);
      if(startPos < 0)
        break;
      // The next search starts just after this start tag, so the following start tag is found
      // after the current end tag.
      currentPos = startPos + startTag.length();

      int endPos = response.indexOf(endTag, currentPos);
      if(endPos < 0)
        break;

      String item = response.substring(currentPos, endPos);
      if((item != null) && !item.isEmpty())
        result.add(item);
    }

    return result;
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Perform request to MobileReset server.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  private void performRequest(final String soapMessage, final boolean doAuthorization, final Operation operation, final IRequestCallBack callBack)
  {
    // Each call starts its own thread, so several requests can run at once and share
    // externalIPAddress and the temp credential fields.
    Thread requestThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Set once the callback has its answer, so that an exception thrown by the callback itself
        // is not handed back to it as a failure.
        boolean answered = false;
        try
        {
          boolean useTempUserCredentials = false;

          Settings settings = Settings.getInstance();
          String urlString = setupInfo.registrationURL;
          // Without a registration URL the request goes to the session service point
          if((urlString == null)||(urlString.isEmpty()))
          {
            // The session service point comes from SessionInfo; for requests without a
            // registration URL, retrieveIPAddress first passes it the current WiFi SSID.
            urlString = SessionInfo.getInstance().getSessionServicePoint();
          }
          else
          {
            // A registration URL means the device is still registering, so the token is built from
            // the credentials parsed out of the registration token.
            useTempUserCredentials = true;
          }

          // The operation is appended as a query string: a base ending in "/svc" becomes
          // "/svc?op=GetUserIP".
          urlString = urlString + "?op=" + operation.name();
          URL url = new URL(urlString);

          // openConnection does not connect yet, so every request property below can still be set
          // before the body is written.
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          try
          {
            Log.d(LOG_TAG, "URL: " + url);
            Log.d(LOG_TAG, "Request: " + operation.name());

            // The body is encoded before Content-Length is set, so the header counts UTF-8 bytes
            // rather than characters: "é" counts as 2.
            byte[] body = soapMessage.getBytes(Charset.forName("UTF-8"));

            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.addRequestProperty("Accept", "application/json");
            conn.addRequestProperty("Content-Length", String.valueOf(body.length));

            if(doAuthorization)
            {
              // Whole seconds since the epoch become the ticks field, which is both hashed and
              // sent in clear inside the token.
              long secs = System.currentTimeMillis()/1000;

              SessionInfo sessionInfo = SessionInfo.getInstance();

              String sessionID = sessionInfo.sessionID;
              String methodName = operation.name();
              // Outside registration, the token is built from the user ID, the serial number in
              // the password role and the telephone number as salt.
              String hashMessageUsername = useTempUserCredentials? temp_UserName : settings.getUserID();
              String hashMessagePassword = useTempUserCredentials? temp_Password : settings.getUserSerialNumber();
              String salt =  useTempUserCredentials? temp_Salt : settings.getUserTelephone();
              String hashMessageIP = externalIPAddress;
              String hashMessageUserAgent =  settings.getUserAgent();
              String ticks = String.valueOf(secs);

              String token = generateToken(sessionID, hashMessageUsername, methodName, hashMessagePassword, salt, hashMessageIP, hashMessageUserAgent, ticks);
              conn.addRequestProperty("Authorization", "Basic " + token);
              // The User-Agent header carries the same value that was hashed into the token, so
              // the two stay in step.
              conn.addRequestProperty("User-Agent", settings.getUserAgent());
            }

            // Connect and read timeouts are both 60 seconds; a timeout surfaces as an exception,
            // which the inner catch passes to the callback.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setDoInput(true);
            // setDoOutput must be set before getOutputStream, which is what opens the connection
            // and sends the headers.
            conn.setDoOutput(true);

            OutputStream outputPost = new BufferedOutputStream(conn.getOutputStream());
            outputPost.write(body);
            outputPost.flush();

            // getResponseCode completes the request and reads the status line; getResponseMessage
            // returns its reason phrase.
            int responseCode = conn.getResponseCode();
            String response = conn.getResponseMessage();

            if(responseCode != HttpURLConnection.HTTP_OK)
            {
              // A non-200 status gives, for example, "Connection error: (500) Internal Server
              // Error", and the body is not read.
              String errorMsg = String.format(Locale.getDefault(), "Connection error: (%d) %s", responseCode, response);
              answered = true;
              callBack.done(null, new Exception(errorMsg));
              return;
            }
            Log.d(LOG_TAG, String.format("Code: %d, response: %s", responseCode, response));

            // The reader uses the platform default charset, which on Android is UTF-8.
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder result = new StringBuilder();
            char c[] = new char[2048];
            do
            {
              // Reads up to 2048 chars per pass and appends them; read returns -1 at end of
              // stream, and a result of 0 also stops the loop.
              int status = r.read(c);
              if(status > 0)
              {
                result.append(c, 0, status);
              }
              if(status <= 0)
              {
                break;
              }
            }
            while(true);
            String answer = result.toString();
            r.close();
            Log.d(LOG_TAG, "Response: " + answer);
            // answered is set before the callback runs, so an exception thrown inside the callback
            // is only logged by the catch below and is not reported a second time.
            answered = true;
            callBack.done(answer, null);
          }
          catch(Exception e)
          {
            Log.d(LOG_TAG, "Error: " + e.getMessage());
            e.printStackTrace();
            // Reached only for failures before any answer was delivered, such as a timeout or an
            // I/O error while writing or reading.
            if(!answered)
            {
              answered = true;
              callBack.done(null, e);
            }
          }

          finally
          {
            // Clearing the registration URL after any registration attempt switches every later
            // request, and the SSID check in retrieveIPAddress, to the session service point and
            // the stored user credentials.
            if(useTempUserCredentials && (operation == Operation.ValidateRegistration))
            {
              setupInfo.registrationURL = null;
            }
            // Runs on every path, including after the non-200 return.
            conn.disconnect();
          }
        }
        catch(Exception e)
        {
          // Catches failures before the connection exists, such as a malformed URL built from an
          // empty or null service point.
          e.printStackTrace();
          if(!answered)
            callBack.done(null, e);
        }
      }

    });
    // start returns at once; the result arrives only through the callback on the new thread.
    requestThread.start();
  }
}
