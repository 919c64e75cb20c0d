/*
 * Runs registered callbacks on the main thread every intervalMs milliseconds while any are
 * registered. add schedules the first flush, and each flush runs all callbacks and reposts itself
 * if any remain. remove cancels the pending flush once none are left.
 */
package com.my.target;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

public class PeriodicTaskRunner
{
  @NonNull
  public static final PeriodicTaskRunner instance = create( 1000 );
  @NonNull
  private static final Handler handler = new Handler( Looper.getMainLooper() );
  private final int intervalMs;
  @NonNull
  private final Runnable flushTask = new Runnable()
  {
    @Override
    public void run()
    {
      PeriodicTaskRunner.this.flush();
    }
  };
  @NonNull
  private final WeakHashMap<Runnable, Boolean> runnables = new WeakHashMap();

  private PeriodicTaskRunner( int intervalMs )
  {
    this.intervalMs = intervalMs;
  }

  private void flush()
  {
    synchronized ( this )
    {
      // Iterates over a copy so a callback that calls add or remove on this runner does not
      // disturb the iteration; the lock is reentrant, so such calls proceed on the same thread.
      Iterator iterator = new HashSet( this.runnables.keySet() ).iterator();
      while ( iterator.hasNext() )
      {
        Runnable runnable = ( Runnable )iterator.next();
        runnable.run();
      }
      if ( this.runnables.keySet().size() > 0 )
        scheduleFlush();
    }
  }

  private void scheduleFlush()
  {
    handler.postDelayed( this.flushTask, this.intervalMs );
  }

  @NonNull
  public static final PeriodicTaskRunner create( int intervalMs )
  {
    return new PeriodicTaskRunner(intervalMs);
  }

  @AnyThread
  public void add( @NonNull Runnable runnable )
  {
    synchronized ( this )
    {
      int previousSize = this.runnables.size();
      // Only the first callback added to an empty set posts a flush; later ones join the cycle
      // already running.
      if ( ( this.runnables.put( runnable, Boolean.valueOf( true ) ) == null ) && (previousSize == 0) )
        scheduleFlush();
    }
  }

  @AnyThread
  public void remove( @NonNull Runnable runnable )
  {
    synchronized ( this )
    {
      this.runnables.remove( runnable );
      if ( this.runnables.size() == 0 )
        handler.removeCallbacks( this.flushTask );
    }
  }
}
