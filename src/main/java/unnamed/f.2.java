package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class f extends GpsReader implements LocationListener
{
    private Criteria criteria;
    private LocationProvider provider;
    private Location lastLocation;
    private QualifiedCoordinates coordinates;

    public f()
    {}

    public final boolean start2()
    {
        if (!super.started && criteria == null)
            try
            {
                criteria = new Criteria();
                if (Settings.isBlackBerry)
                {
                    if (Settings.alertMode == 0)
                        criteria.setCostAllowed(false);
                    else
                        criteria.setCostAllowed(true);
                    criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_MEDIUM);
                    criteria.setPreferredResponseTime(16); // units are milliseconds
                    criteria.setHorizontalAccuracy(100); // units are meters
                }

                provider = LocationProvider.getInstance(criteria);
                if (Settings.isBlackBerry)
                    provider.setLocationListener(this, 1, -1, -1);
                else
                    provider.setLocationListener(this, 1, 1, 1);
            }
            catch (Exception e)
            {
                ErrorLog2.logException(e, false, "Error initializing location services");
            }

        super.started = true;
        return true;
    }

    public void locationUpdated(LocationProvider provider, Location location)
    {
        storeLocation(location);
    }

    public void providerStateChanged(LocationProvider provider, int i)
    {}

    private void storeLocation(Location location)
    {
        synchronized (this)
        {
            lastLocation = location;
            notify();
        }
    }

    public void run()
    {
        Location location = null;
        while (!super.paused)
        {
            if (!isReady())
                backOff();
            else
            {
                if (!super.started)
                    start2();
                for (; super.started && !super.paused;)
                {
                    synchronized (this)
                    {
                        if (lastLocation == null)
                            try
                            {
                                wait();
                            }
                            catch (InterruptedException interruptedexception) {}
                        location = lastLocation;
                        lastLocation = null;
                    }
                    if (location != null && location.isValid())
                        processLocation(location);
                }
            }
        }
    }

    public final void processLocation(Location location)
    {
        coordinates = location.getQualifiedCoordinates();
        super.speed = (int)(location.getSpeed() * 3600F); // meters/sec to meters/hour
        location.getCourse();
        if (coordinates != null)
        {
            System.currentTimeMillis();
            super.latitude = (int)(((Coordinates) (coordinates)).getLatitude() * 1000000D);
            super.longitude = (int)(((Coordinates) (coordinates)).getLongitude() * 1000000D);
            ((Coordinates) (coordinates)).getAltitude();
        }
        if (!Settings.isBlackBerry)
        {
            String nmea = location.getExtraInfo("application/X-jsr179-location-nmea");
            if (nmea != null)
            {
                String sentences[] = MiscUtils.split(nmea, '$');
                for (int i = 0; i < sentences.length; i++)
                    super.processSentence("$" + sentences[i].trim());
            }
        }
    }

    public final GeoPoint nextItem()
    {
        if (super.latitude == -1000000000 || super.longitude == -1000000000)
            return null;
        return super.nextItem();
    }

    public final synchronized void resetProvider(boolean shouldNotify)
    {
        if (provider != null)
            provider.reset();
        if (shouldNotify)
            notify();
    }
}
