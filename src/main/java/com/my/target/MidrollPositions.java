/*
 * Assigns playback times to an ad schedule's midroll breaks and cue points, either from
 * caller-supplied positions or from each item's own percentage or absolute point. scalePercentages
 * turns percentages of a duration into times. computeMidrollPositions writes a time onto each
 * break, and in some cases onto each cue point, sets -1 on any it cannot place, and returns the
 * distinct placed times in ascending order.
 */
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
   * Example: duration 120 and percentages {25, 50} yield {30.0, 60.0}.
   */
  @NonNull
  public static float[] scalePercentages( float duration, @NonNull float[] percentages )
  {
    float[] positions = new float[ percentages.length ];
    for ( int i = 0; i < percentages.length; i++ )
      positions[ i ] = (duration / 100.0F * percentages[ i ]);
    return positions;
  }

  @NonNull
  public static <T extends Ad2> float[] computeMidrollPositions( @NonNull AdSchedule<T> schedule, @Nullable float[] positions, float duration )
  {
    // Collects placed times so that breaks sharing a time are returned once; -1 markers are never
    // added because those paths continue before reaching the add.
    HashSet uniquePoints = new HashSet();
    if ( (positions != null) && (positions.length > 0) )
      Arrays.sort( positions );
    List<AdBreak<T>> adBreaks = schedule.getAdBreaks();
    int i = 0;
    Iterator<AdBreak<T>> breakIterator = adBreaks.iterator();
    int j = 0;
    while ( breakIterator.hasNext() )
    {
      AdBreak<T> adBreak = breakIterator.next();
      float position;
      if ( positions != null )
      {
        if ( j >= positions.length )
        {
          adBreak.setPoint( -1.0F );
          continue;
        }
        else
        {
          position = positions[ j ];
          // statistics breaks do not consume a position of their own
          if ( !adBreak.getType().equals( "statistics" ) )
            j++;
          // A time past the duration is dropped, not clamped; j has already advanced, so the next
          // break takes the following position.
          if ( position > duration )
          {
            Logger.log( "Cannot set midroll position " + position + ": out of duration" );
            adBreak.setPoint( -1.0F );
            continue;
          }
        }
      }
      else
      {
    	  position = adBreak.getPointP();
    	  float value;
          // A positive percentage wins, else an absolute point within the duration, else the
          // midpoint; for example pointP 25 with duration 80 gives 20.
          if ( position > 0 ){
              position = adBreak.getPointP();
              position = position / 100.0F * duration;
          }else
          {
              value = adBreak.getPoint();
              if(value >= 0 && value <= duration) position = adBreak.getPoint();
              else position = duration / 2;
          }
          // Rounds to tenths: 12.34 becomes 123.4, rounds to 123, then 12.3.
          position = Math.round( position * 10.0F ) / 10.0F;
      }
      adBreak.setPoint( position );
      uniquePoints.add( Float.valueOf( position ) );
    }
    // Cue points continue from where j stopped, taking the positions left over after the breaks.
    if ( ( positions == null ) || ( positions.length > adBreaks.size() ) )
    {
      Iterator cueIterator = schedule.getAdCuePoints().iterator();
      while ( cueIterator.hasNext() )
      {
        AdCuePoint cuePoint = ( AdCuePoint )cueIterator.next();
        float position;
        if ( positions != null )
        {
          if ( j >= positions.length )
          {
            cuePoint.setPoint( -1.0F );
            continue;
          }
          else
          {
            position = positions[ ( j++ ) ];
            if ( position > duration )
            {
              Logger.log( "Cannot set midroll position " + position + ": out of duration" );
              cuePoint.setPoint( -1.0F );
              continue;
            }
            else
            {
              cuePoint.setPoint( position );
            }
          }
        }
        else
        {
          float value = cuePoint.getPointP();
          // Unlike breaks, a percentage of exactly 0 is accepted here, placing the cue point at
          // time 0.
          if ( value >= 0.0F )
          {
            value = cuePoint.getPointP();
            position = value / 100.0F * duration;
          }
          else
          {
            value = cuePoint.getPoint();
            if ( (value >= 0.0F) && (value <= duration) )
              position = cuePoint.getPoint();
            else
              position = duration / 2;
          }
          position = Math.round( position * 10.0F ) / 10.0F;
          cuePoint.setPoint( position );
        }
        uniquePoints.add( Float.valueOf( position ) );
      }
    }
    // Copies the set out and sorts it, since HashSet iteration order is unspecified.
    float[] result = new float[ uniquePoints.size() ];
    Iterator pointIterator = uniquePoints.iterator();
    while ( pointIterator.hasNext() )
    {
      Float point = ( Float )pointIterator.next();
      result[ (i++) ] = point.floatValue();
    }
    Arrays.sort( result );
    return result;
  }
}
