import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage {
	public static final boolean saveNames() {
		System.out.println("<saveName>");
		RecordStore ddd = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for(int i = 0 ; i < GameCanvas.rankingScores.length ; i++){
				dos.writeInt(GameCanvas.rankingScores[i]);
				System.out.println("MyCanvas.numB[i] = " + GameCanvas.rankingScores[i]);
			}
			dos.writeInt(GameCanvas.nameSlotCount);
			dos.writeInt(GameCanvas.nameList.length);
			for(int i = 0 ; i < GameCanvas.nameList.length ; i++){
				dos.writeUTF(GameCanvas.nameList[i]);
				System.out.println("MyCanvas.name[i] = " + GameCanvas.nameList[i]);
			}
			byte[] by = baos.toByteArray();
			baos.close() ;
			dos.close() ;
			ddd = RecordStore.openRecordStore("cgw", true);
			if(ddd.getNumRecords() == 0)
				ddd.addRecord(by, 0, by.length);
			else
				ddd.setRecord(1, by, 0, by.length);

			ddd.closeRecordStore();
			return true;
		} catch (Exception e1) {
			System.out.println("save game err--------"+e1);
		}
		return false;
	}
	
	public static final boolean readNames() {
		System.out.println("<readName>");
		int jjj=0;
		int i = 0;
		try {
			RecordStore ddd = null;
			ddd = RecordStore.openRecordStore("cgw", false);
			if(ddd == null)
				return false;
			ByteArrayInputStream bais =new ByteArrayInputStream(ddd.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			jjj = 1;
			for(i = 0;i < GameCanvas.rankingScores.length;i++){
				GameCanvas.rankingScores[i] = dis.readInt(); 
				System.out.println("MyCanvas.numB[i] = " + GameCanvas.rankingScores[i]);
			}
			GameCanvas.nameSlotCount = dis.readInt();
			GameCanvas.nameList = new String[dis.readInt()];
			for(i = 0;i<GameCanvas.nameList.length;i++){
				GameCanvas.nameList[i] = dis.readUTF();
				System.out.println("MyCanvas.name[i] = " + GameCanvas.nameList[i]);
			}
			bais.close();
			dis.close();
			ddd.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.err.println("E: " + e + " debug=" + jjj);
			return false;
		}
	}
	
	public static final boolean saveGame() {
		System.out.println("<saveGame>");
		RecordStore ddd =null;
		try{
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			DataOutputStream dos =new DataOutputStream(baos);
			dos.writeInt(Stage.stage);
			dos.writeInt(GameCanvas.worldIndex);
			dos.writeInt(GameCanvas.levelIndex);
			dos.writeInt(GameCanvas.lives);
			dos.writeInt(GameCanvas.player.level);
			dos.writeInt(GameCanvas.player.exp);
			dos.writeInt(GameCanvas.player.gold);
			dos.writeInt(GameCanvas.player.maxBlood);
			dos.writeInt(GameCanvas.player.blood);
			dos.writeInt(GameCanvas.player.maxDander);
			dos.writeInt(GameCanvas.player.dander);
			System.out.println("dander="+GameCanvas.player.dander);
			System.out.println("maxDander="+GameCanvas.player.maxDander);
			for(int i=0;i<GameCanvas.scrollOffsets.length;i++)
				dos.writeInt(GameCanvas.scrollOffsets[i]);
			dos.writeInt(GameCanvas.player.skinId);
			dos.writeInt(GameCanvas.player.shieldId);
			dos.writeInt(GameCanvas.player.weaponId);
			byte by[] = baos.toByteArray();
			baos.close();
			dos.close();
			ddd = RecordStore.openRecordStore("ZD", true);
			if(ddd.getNumRecords() ==0)
				ddd.addRecord(by, 0, by.length);
			else
				ddd.setRecord(1,by,0,by.length);
			ddd.closeRecordStore();
			return true;
		}
		catch(Exception e1){
			System.out.println("save game err--------"+e1);
		}
		return false;
	}
	
	public static final boolean readGame() {
		System.out.println("<readGame>");
		int jjj=0;
		int i =0;
		try{
			RecordStore ddd=null;
			ddd = RecordStore.openRecordStore("ZD", false);
			if(ddd == null)
				return false;
			ByteArrayInputStream bais =new ByteArrayInputStream(ddd.getRecord(1));
			DataInputStream dis =new DataInputStream(bais);
			jjj=1;
			Stage.stage = dis.readInt();
			GameCanvas.worldIndex = dis.readInt();
			GameCanvas.levelIndex = dis.readInt();
			GameCanvas.lives = dis.readInt();
			GameCanvas.player.setLevel(dis.readInt());
			GameCanvas.player.setExp(dis.readInt());
			GameCanvas.player.setGold(dis.readInt());
			GameCanvas.player.maxBlood = dis.readInt();
			GameCanvas.player.setBlood(dis.readInt());
			System.out.println("--blood="+GameCanvas.player.blood);
			System.out.println("--maxblood="+GameCanvas.player.maxBlood);
			GameCanvas.player.maxDander = dis.readInt();
			GameCanvas.player.setDander(dis.readInt());
			System.out.println("--dander="+GameCanvas.player.dander);
			System.out.println("--maxDander="+GameCanvas.player.maxDander);
			for(i=0;i<GameCanvas.scrollOffsets.length;i++)
				GameCanvas.scrollOffsets[i] =dis.readInt();
			GameCanvas.player.skinId =dis.readInt();
			GameCanvas.player.shieldId =dis.readInt();
			GameCanvas.player.weaponId =dis.readInt();
			bais.close();
			dis.close();
			ddd.closeRecordStore();
			return true;
		}
		catch(Exception e){
			System.err.println("E: " +e+ " debug=" + jjj);
			return false;
		}
	}
}
