/*
 * Saves and restores two kinds of game data in MIDP record stores. The high-score ranking goes in
 * store "cgw" and the player's progress in store "ZD", each as one record with id 1. The save
 * methods write fields to a DataOutputStream over a byte buffer, then open the store, creating it
 * if needed. They add the record when the store is empty and overwrite record 1 otherwise. The
 * read methods decode record 1 in exactly the order the matching save wrote it, assigning straight
 * into GameScreen, Actor2 and player state. Each method returns true on success, or false after
 * closing the store when any exception occurs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage {
	public static final boolean saveNames() {
		System.out.println("<saveName>");
		RecordStore store = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Record layout is every score, then rankingCount, then the name count and each name;
			// readNames must read in this same order.
			for(int i = 0 ; i < GameScreen.rankingScores.length ; i++){
				dos.writeInt(GameScreen.rankingScores[i]);
				System.out.println("MyCanvas.numB[i] = " + GameScreen.rankingScores[i]);
			}
			dos.writeInt(GameScreen.rankingCount);
			dos.writeInt(GameScreen.nameList.length);
			for(int i = 0 ; i < GameScreen.nameList.length ; i++){
				dos.writeUTF(GameScreen.nameList[i]);
				System.out.println("MyCanvas.name[i] = " + GameScreen.nameList[i]);
			}
			byte[] data = baos.toByteArray();
			baos.close() ;
			dos.close() ;
			// The first record added to a new store gets id 1, which is why later saves can
			// overwrite it with setRecord(1, ...).
			store = RecordStore.openRecordStore("cgw", true);
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);

			store.closeRecordStore();
			return true;
		} catch (Exception e1) {
			System.out.println("save game err--------"+e1);
			try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
		}
		return false;
	}
	
	public static final boolean readNames() {
		System.out.println("<readName>");
		int stage=0;
		int i = 0;
		RecordStore store = null;
		try {
			// With create set to false, a store that does not exist makes openRecordStore throw,
			// so a missing save ends in the catch and returns false.
			store = RecordStore.openRecordStore("cgw", false);
			if(store == null)
				return false;
			ByteArrayInputStream bais =new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			// stage feeds the error log: 0 means opening the store or fetching the record failed,
			// 1 means decoding its bytes failed.
			stage = 1;
			// Reads as many scores as the array currently holds, so rankingScores must have the
			// same length as when saved; too little data throws EOFException.
			for(i = 0;i < GameScreen.rankingScores.length;i++){
				GameScreen.rankingScores[i] = dis.readInt(); 
				System.out.println("MyCanvas.numB[i] = " + GameScreen.rankingScores[i]);
			}
			GameScreen.rankingCount = dis.readInt();
			// nameList is reallocated to the stored count, so its length comes from the saved data
			// rather than from the current array.
			GameScreen.nameList = new String[dis.readInt()];
			for(i = 0;i<GameScreen.nameList.length;i++){
				GameScreen.nameList[i] = dis.readUTF();
				System.out.println("MyCanvas.name[i] = " + GameScreen.nameList[i]);
			}
			bais.close();
			dis.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.err.println("E: " + e + " debug=" + stage);
			try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
			return false;
		}
	}
	
	public static final boolean saveGame() {
		System.out.println("<saveGame>");
		RecordStore store =null;
		try{
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			DataOutputStream dos =new DataOutputStream(baos);
			// The "ZD" record holds costume, world, level and lives, then seven player stats,
			// every bag count, and finally the skin, shield and weapon ids; readGame reads them in
			// this exact order.
			dos.writeInt(Actor2.costumeType);
			dos.writeInt(GameScreen.worldIndex);
			dos.writeInt(GameScreen.levelIndex);
			dos.writeInt(GameScreen.lives);
			dos.writeInt(GameScreen.player.level);
			dos.writeInt(GameScreen.player.experience);
			dos.writeInt(GameScreen.player.gold);
			dos.writeInt(GameScreen.player.maxHp);
			dos.writeInt(GameScreen.player.hp);
			dos.writeInt(GameScreen.player.maxDander);
			dos.writeInt(GameScreen.player.dander);
			System.out.println("dander="+GameScreen.player.dander);
			System.out.println("maxDander="+GameScreen.player.maxDander);
			for(int i=0;i<GameScreen.bagCounts.length;i++)
				dos.writeInt(GameScreen.bagCounts[i]);
			dos.writeInt(GameScreen.player.skinId);
			dos.writeInt(GameScreen.player.shieldId);
			dos.writeInt(GameScreen.player.weaponId);
			byte data[] = baos.toByteArray();
			baos.close();
			dos.close();
			store = RecordStore.openRecordStore("ZD", true);
			if(store.getNumRecords() ==0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1,data,0,data.length);
			store.closeRecordStore();
			return true;
		}
		catch(Exception e1){
			System.out.println("save game err--------"+e1);
			try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
		}
		return false;
	}
	
	public static final boolean readGame() {
		System.out.println("<readGame>");
		int stage=0;
		int i =0;
		RecordStore store=null;
		try{
			store = RecordStore.openRecordStore("ZD", false);
			if(store == null)
				return false;
			ByteArrayInputStream bais =new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis =new DataInputStream(bais);
			stage=1;
			Actor2.costumeType = dis.readInt();
			GameScreen.worldIndex = dis.readInt();
			GameScreen.levelIndex = dis.readInt();
			GameScreen.lives = dis.readInt();
			// Level, experience, gold, hp and dander go through player setters, while maxHp and
			// maxDander are assigned directly, each before the matching setHp or setDander call.
			GameScreen.player.setLevel(dis.readInt());
			GameScreen.player.setExp(dis.readInt());
			GameScreen.player.setGold(dis.readInt());
			GameScreen.player.maxHp = dis.readInt();
			GameScreen.player.setHp(dis.readInt());
			System.out.println("--blood="+GameScreen.player.hp);
			System.out.println("--maxblood="+GameScreen.player.maxHp);
			GameScreen.player.maxDander = dis.readInt();
			GameScreen.player.setDander(dis.readInt());
			System.out.println("--dander="+GameScreen.player.dander);
			System.out.println("--maxDander="+GameScreen.player.maxDander);
			// bagCounts must have the same length as when it was saved, as with rankingScores;
			// otherwise the ids that follow are read from the wrong offsets.
			for(i=0;i<GameScreen.bagCounts.length;i++)
				GameScreen.bagCounts[i] =dis.readInt();
			GameScreen.player.skinId =dis.readInt();
			GameScreen.player.shieldId =dis.readInt();
			GameScreen.player.weaponId =dis.readInt();
			bais.close();
			dis.close();
			store.closeRecordStore();
			return true;
		}
		catch(Exception e){
			System.err.println("E: " +e+ " debug=" + stage);
			try { if (store != null) store.closeRecordStore(); } catch (Exception e2) { }
			return false;
		}
	}
}
