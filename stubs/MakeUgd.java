// Stand-in for the maker's tool that packs .ugd files (not here): it writes one UpgradeItem a
// group of four arguments, one after another with ObjectOutputStream.
// Run: java -cp target/classes stubs/MakeUgd.java OUT.ugd TITLE COMMAND ANSWER DATAFILE ...
// (DATAFILE - for an item that is only a command; the command gets its CR at the end.)
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

public class MakeUgd {
	public static void main(String[] args) throws IOException {
		if (args.length < 5 || (args.length - 1) % 4 != 0) {
			System.err.println("usage: MakeUgd OUT.ugd TITLE COMMAND ANSWER DATAFILE ...");
			System.exit(2);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[0]))) {
			for (int i = 1; i < args.length; i += 4) {
				UpgradeItem item = new UpgradeItem();
				item.titleName = args[i];
				item.command = args[i + 1] + "\r";
				item.answer = args[i + 2];
				item.dataBuf = args[i + 3].equals("-") ? null : Files.readAllBytes(Paths.get(args[i + 3]));
				item.date = new Date();
				out.writeObject(item);
			}
		}
	}
}
