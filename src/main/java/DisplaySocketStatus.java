/**
 * Receives the LAN link's status text, such as "Try host:port" or "Status <OK>".
 */
public interface DisplaySocketStatus {
	void setSocStatus(String stat);
}
