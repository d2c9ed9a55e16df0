package unnamed;

public interface PositionTracker
{
	void start();

	void stopScroll();

	void setBounds(int width, int height, boolean hasSoftKeys);

	boolean isReady();

	void pause();

	void release();

	void setObserver( MapView observer );
}
