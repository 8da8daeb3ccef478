public interface Lifecycle {

	void start();
	
	void setActive(boolean active);
	
	void stop();
	
}
