/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hexadecimal, or null
 * if any step throws.
 */
package com.my.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

public class Md5Utils2
{
  @Nullable
  public static String md5( @NonNull String text )
  {
    String result = null;
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance( "md5" );
      messageDigest.update( text.getBytes( Charset.forName( "UTF-8" ) ) );
      byte[] bytes = messageDigest.digest();
      StringBuilder hex = new StringBuilder();
      for ( int i = 0; i < bytes.length; i++ )
        hex.append( String.format( "%02X", new Object[] { Byte.valueOf( bytes[ i ] ) } ) );
      result = hex.toString().toLowerCase( Locale.ROOT );
    }
    catch ( Exception e )
    {
    }
    return result;
  }
}
