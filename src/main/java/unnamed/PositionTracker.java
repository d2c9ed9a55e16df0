package unnamed;

public interface PositionTracker
{
	void start();

	void stop();

	void setBounds(int width, int height, boolean hasSoftKeys);

	boolean isReady();

	void pause();

	void release();

	void setObserver( MapView observer );
}
