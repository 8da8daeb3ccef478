/**
 * Contract for components that can be refreshed, switched active, and stopped.
 */
public interface Lifecycle {

	void refresh();
	
	void setActive(boolean active);
	
	void stop();
	
}
