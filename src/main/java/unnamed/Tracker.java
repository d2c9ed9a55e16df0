package unnamed;

public interface Tracker {

    public void start();

    public void stop();

    public void setPosition(double longitude, double latitude, boolean clearRoute);

    public boolean isActive();

    public void reset();

    public void pause();

    public void attach(MapView engine);
}
