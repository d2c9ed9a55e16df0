/*
 * Keeps one GPS receiver active at a time and runs a background thread that turns its fixes into
 * marker updates. Receivers for the three sources (index 0 internal, 1 Bluetooth, 2 serial) are
 * loaded by class name on first use and cached. Switching pauses the old receiver before turning
 * on the new one. The position thread polls the active receiver about once a second, moves the
 * marker and refreshes the main canvas. Both switching and requestUpdate notify the thread so it
 * polls at once instead of waiting out the second.
 */
package unnamed;

import java.io.IOException;

public final class ReceiverManager
{
    private class PositionThread extends Thread
    {
        private boolean stopRequested;
        public GpsMarker marker;
        /**
         * True until the first publish, so only the first view refresh is passed true.
         */
        private boolean refreshNeeded;
        public final ReceiverManager owner;

        PositionThread()
        {
            owner = ReceiverManager.this;
            try
            {
                marker = new GpsMarker();
            }
            catch(IOException e)
            {
                ErrorLog2.logException(e, true, "Error loading GPS icon");
            }
            refreshNeeded = true;
            // Allocates the receiver cache, one slot per source index, before the thread starts;
            // the outer constructor needs it for its first setActiveReceiver call.
            ReceiverManager.this.receivers = new PausableWorker[3];
            start();
        }

        public final void run()
        {
            GeoPoint lastUpdatePos = null;
            long lastUpdateTime = 0;
            while (!stopRequested)
            {
                if (Settings.gpsOn && owner.activeIndex >= 0)
                {
                    try
                    {
                        GeoPoint pos;
                        if ((pos = owner.activeReceiver.getPosition()) != null)
                        {
                            long currentTime = System.currentTimeMillis();
                            // update every 3 seconds or when location changes
                            if ((currentTime - lastUpdateTime > 3000L) || !pos.equals(lastUpdatePos))
                            {
                                publishPosition(pos);
                                lastUpdateTime = currentTime;
                                lastUpdatePos = pos;
                            }
                        }
                    }
                    catch (Exception x)
                    {
                        ErrorLog2.logDebug("Exception updating position, normal at application startup");
                    }
                }
                synchronized (this)
                {
                    try
                    {
                        wait(1000L);
                    }
                    catch (InterruptedException interruptedexception) {}
                }
            }
        }

        private void publishPosition(GeoPoint pos)
        {
            marker.setTarget(pos);

            MainCanvas.instance.refreshView(refreshNeeded);
            refreshNeeded = false;
        }
    }

    public ReceiverManager()
    {
        activeIndex = -1;
        // Must come before setActiveReceiver, which uses the receivers array and synchronizes on
        // this thread.
        positionThread = new PositionThread();
        setActiveReceiver(receiverIndexFor(Settings.locationSource), false);
    }

    public final void requestUpdate()
    {
        Settings.followGps = true;
        synchronized (positionThread)
        {
            positionThread.notify();
        }
    }

    public PausableWorker activeReceiver;
    public int activeIndex;
    private PositionThread positionThread;
    public PausableWorker receivers[];

    /**
     * Returns null for an index outside 0 to 2, or when the class cannot be loaded or built; that
     * failure is logged instead of thrown.
     */
    private static PausableWorker createReceiver(int index)
    {
        PausableWorker rcv = null;
        switch (index)
        {
        case 0: // internal
            try
            {
                rcv = (PausableWorker) Class.forName("unnamed.LocationApiReceiver").newInstance();
            }
            catch (Exception e)
            {
                ErrorLog2.logException(e, false, "Error instantiating GPSInternal");
                rcv = null;
            }
            break;

        case 1: // bluetooth
            try
            {
                rcv = (PausableWorker) Class.forName("unnamed.BluetoothGpsConnection").newInstance();
            }
            catch (Exception e)
            {
                ErrorLog2.logException(e, false, "Error instantiating GPSBluetooth");
                rcv = null;
            }
            break;

        case 2: // serial
            try
            {
                rcv = (PausableWorker) Class.forName("unnamed.GpsConnection").newInstance();
            }
            catch (Exception e)
            {
                ErrorLog2.logException(e, false, "Error instantiating GPSSerial");
                rcv = null;
            }
            break;
        }
        return rcv;
    }

    public final synchronized boolean setActiveReceiver(int index, boolean forceRestart)
    {
        // Without forceRestart, asking for the current index does nothing; with it, the same
        // receiver is paused and turned on again.
        if (activeIndex == index && !forceRestart)
            return false;

        PausableWorker ret = null;
        try
        {
            if (activeIndex >= 0)
            {
                activeReceiver.pause();
                activeReceiver = null;
                activeIndex = -1;
            }

            // A negative index leaves no receiver active and returns false; an index of 3 or more
            // throws in the array access, which is logged and also returns false.
            if(index < 0)
                return false;
            ret = receivers[index];
            if(ret == null)
            {
                ret = createReceiver(index);
                // Caches the result; a failed creation stores null, so the next call tries again.
                receivers[index] = ret;
            }

            if (ret == null)
                return false;

            activeIndex = index;
            activeReceiver = ret;
            activeReceiver.turnOn();
            synchronized (positionThread)
            {
                positionThread.notify();
            }
            return true;
        }
        catch (Exception x)
        {
            ErrorLog2.logException(x, false, "Error setting active receiver");
        }
        return false;
    }

    private static int receiverIndexFor(String access)
    {
        if (access.equals("Internal"))
            return 0;
        if (access.startsWith("btspp://"))
            return 1;
        if (access.startsWith("comm:"))
            return 2;
        return -1;
    }

    // returns the most recent GpsMarker...the one that we use to draw the position on the screen
    public final GpsMarker getLastPosition()
    {
        return positionThread.marker;
    }
}
