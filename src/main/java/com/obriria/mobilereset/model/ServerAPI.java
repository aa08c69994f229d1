/*
 * Keeps a single lazily created ServerAPI instance: getInstance builds it on its first call and
 * returns that same object on every later call.
 */
package com.obriria.mobilereset.model;

public class ServerAPI
{
  private static ServerAPI mInstance = null;

  //----------------------------------------------------------------------------------------------------------------------------------------------------
  // Return instance of this class.
  //----------------------------------------------------------------------------------------------------------------------------------------------------
  public static ServerAPI getInstance()
  {
    if(mInstance == null)
    {
      mInstance = new ServerAPI();
    }

    return mInstance;
  }
}
