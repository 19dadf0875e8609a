/*
 * Reads task names from the resource /res/data/task, an int count followed by that many UTF
 * strings; on any error it logs, leaving taskNames null or partly filled.
 */
import java.io.DataInputStream;

public final class TaskDataLoader {
	public static String[] taskNames = null;

	public static final void loadTaskData() {
		try {
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/task"));
			TaskDataLoader.taskNames = new String[dis.readInt()];
			for(int i = 0; i < TaskDataLoader.taskNames.length; ++i) {
				TaskDataLoader.taskNames[i] = dis.readUTF();
			}
			dis.close();
		} catch(Exception e) {
			System.out.println("load_Task_Data_error" + e);
		}
	}
}
