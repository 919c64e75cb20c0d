package com.my.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

public class Md5Utils2
{
  @Nullable
  public static String md5( @NonNull String paramString )
  {
    // Stays null if any step throws, so callers must handle a null result.
    String result = null;
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance( "md5" );
      localMessageDigest.update( paramString.getBytes( Charset.forName( "UTF-8" ) ) );
      byte[] arrayOfByte = localMessageDigest.digest();
      StringBuilder localStringBuilder = new StringBuilder();
      for ( int i = 0; i < arrayOfByte.length; i++ )
        localStringBuilder.append( String.format( "%02X", new Object[] { Byte.valueOf( arrayOfByte[ i ] ) } ) );
      // Locale.ROOT keeps the lowercasing independent of device locale; a 16-byte digest yields 32
      // hex characters.
      result = localStringBuilder.toString().toLowerCase( Locale.ROOT );
    }
    catch ( Exception localException )
    {
    }
    return result;
  }
}
