package com.my.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MidrollPositions
{
  /**
   * Converts percentages to absolute positions, e.g. duration 120 and 25 gives 30.
   */
  @NonNull
  public static float[] scalePercentages( float paramFloat, @NonNull float[] paramArrayOfFloat )
  {
    float[] arrayOfFloat = new float[ paramArrayOfFloat.length ];
    for ( int i = 0; i < paramArrayOfFloat.length; i++ )
      arrayOfFloat[ i ] = (paramFloat / 100.0F * paramArrayOfFloat[ i ]);
    return arrayOfFloat;
  }

  @NonNull
  public static <T extends Ad2> float[] computeMidrollPositions( @NonNull AdSchedule<T> paramAdSchedule, @Nullable float[] paramArrayOfFloat, float paramFloat )
  {
    // The set merges breaks and cue points that share a position into one result entry.
    HashSet localHashSet = new HashSet();
    // Sorts the caller's array in place, so explicit positions are handed out in ascending order.
    if ( (paramArrayOfFloat != null) && (paramArrayOfFloat.length > 0) )
      Arrays.sort( paramArrayOfFloat );
    List<AdBreak<T>> localList = paramAdSchedule.getAdBreaks();
    int i = 0;
    Iterator<AdBreak<T>> localIterator1 = localList.iterator();
    int j = 0;
    while ( localIterator1.hasNext() )
    {
      AdBreak<T> localAdBreak = localIterator1.next();
      float f1;
      if ( paramArrayOfFloat != null )
      {
        if ( j >= paramArrayOfFloat.length )
        {
          // Breaks beyond the supplied positions get -1.
          localAdBreak.setPoint( -1.0F );
          continue;
        }
        else
        {
          f1 = paramArrayOfFloat[ j ];
          // statistics breaks do not consume a position of their own
          if ( !localAdBreak.getType().equals( "statistics" ) )
            j++;
          // Positions past the duration get -1 and are left out of the result.
          if ( f1 > paramFloat )
          {
            Logger.log( "Cannot set midroll position " + f1 + ": out of duration" );
            localAdBreak.setPoint( -1.0F );
            continue;
          }
        }
      }
      else
      {
    	  f1 = localAdBreak.getPointP();
    	  float f2;
          // A positive percentage scales by duration (25 of 120 gives 30); otherwise an absolute
          // point within 0..duration is kept, else half the duration.
          if ( f1 > 0 ){
              f1 = localAdBreak.getPointP();
              f1 = f1 / 100.0F * paramFloat;
          }else
          {
              f2 = localAdBreak.getPoint();
              if(f2 >= 0 && f2 <= paramFloat) f1 = localAdBreak.getPoint();
              else f1 = paramFloat / 2;
          }
          // Rounds to one decimal, e.g. 30.04 becomes 30.0, so near-equal points merge in the set.
          f1 = Math.round( f1 * 10.0F ) / 10.0F;
      }
      localAdBreak.setPoint( f1 );
      localHashSet.add( Float.valueOf( f1 ) );
    }
    // Cue points are handled only when positions come from the ads or outnumber the breaks; j
    // continues where the breaks stopped.
    if ( ( paramArrayOfFloat == null ) || ( paramArrayOfFloat.length > localList.size() ) )
    {
      Iterator localIterator2 = paramAdSchedule.getAdCuePoints().iterator();
      while ( localIterator2.hasNext() )
      {
        AdCuePoint localAdCuePoint = ( AdCuePoint )localIterator2.next();
        float f1;
        if ( paramArrayOfFloat != null )
        {
          if ( j >= paramArrayOfFloat.length )
          {
            localAdCuePoint.setPoint( -1.0F );
            continue;
          }
          else
          {
            f1 = paramArrayOfFloat[ ( j++ ) ];
            if ( f1 > paramFloat )
            {
              Logger.log( "Cannot set midroll position " + f1 + ": out of duration" );
              localAdCuePoint.setPoint( -1.0F );
              continue;
            }
            else
            {
              localAdCuePoint.setPoint( f1 );
            }
          }
        }
        else
        {
          float f2 = localAdCuePoint.getPointP();
          // Unlike breaks, a zero percentage counts here and maps to position 0.
          if ( f2 >= 0.0F )
          {
            f2 = localAdCuePoint.getPointP();
            f1 = f2 / 100.0F * paramFloat;
          }
          else
          {
            f2 = localAdCuePoint.getPoint();
            if ( (f2 >= 0.0F) && (f2 <= paramFloat) )
              f1 = localAdCuePoint.getPoint();
            else
              f1 = paramFloat / 2;
          }
          f1 = Math.round( f1 * 10.0F ) / 10.0F;
          localAdCuePoint.setPoint( f1 );
        }
        localHashSet.add( Float.valueOf( f1 ) );
      }
    }
    float[] arrayOfFloat = new float[ localHashSet.size() ];
    Iterator localIterator3 = localHashSet.iterator();
    while ( localIterator3.hasNext() )
    {
      Float localFloat = ( Float )localIterator3.next();
      arrayOfFloat[ (i++) ] = localFloat.floatValue();
    }
    // Sorted because HashSet iteration order is unspecified.
    Arrays.sort( arrayOfFloat );
    return arrayOfFloat;
  }
}
