/**
 * Receives the serial link's status text, such as "Status <OK>", for showing.
 */
public interface DisplayRS232Status {
	void setRS232Status(String stat);
}
