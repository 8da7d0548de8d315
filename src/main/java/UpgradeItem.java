import java.io.Serializable;
import java.util.Date;

/**
 * One item of a .ugd file: the command that tells the device what comes, the answer it gives, and
 * the data sent after it by XMODEM (null for an item that is only a command).
 */
public class UpgradeItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String titleName;
	public byte[] dataBuf;
	public String command;
	public String answer;
	public Date date;
}
