/*
 * Keeps unconfirmed purchase receipts as a JSON array in client storage under the "receipt" key
 * and replays them. saveTransaction appends a receipt, clearTransaction removes one by its
 * signature, and restartTransaction queues every stored receipt on the shared BatchProcess, so
 * each is sent through GameSDK.sendToAsync in turn. When a receipt is cleared with isBatchProcess
 * true, BatchProcess.finish runs, and the callback's finish calls execute to send the next
 * receipt.
 */
package backprocess;

import android.content.Context;
import android.util.Log;

import generalClass.GameSDK;

import icf.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class Recharge implements BatchProcess.CallBack {
	
	private Timer timer;
	private final int delay  = 30 * 1000;
	private final int repeat = 30 * 1000;
	private final String key = "receipt";

	private static class Holder {
		static final Recharge INSTANCE = new Recharge();
	}

	public static Recharge getInstance(){
		return Holder.INSTANCE;
	}
	
	public void startRecharge(){
	}
	
	public void pause(){
	}
	
	public void resume(){
	}
	
	/**
	 * Decodes the whole stored string on each call, so every method works on a fresh copy and must
	 * write the full array back to keep its changes.
	 */
	private ArrayList<Map<String, Object>> getTransaction(){

		String rtn = GameSDK.getInstance().getSaveData(key);
		return Json.decodeArrayObject(rtn);

	}
	
	public void saveTransaction(HashMap<String, String> transaction){
		ArrayList<Map<String, Object>> filterTransactions = this.getTransaction();

		try{
			// Round-trips the string map through JSON so that the appended entry has the same Map
			// form as the decoded entries.
			Map<String, Object> transactionObj = Json.jsonToMap(Json.json_encode_obj(transaction));
			filterTransactions.add(transactionObj);
			GameSDK.getInstance().setSaveInClient(key, Json.encodeArrayJSONObject(filterTransactions));

			Log.d("DEBUG_MSG", "Saved Receipt :"+GameSDK.getInstance().getSaveData(key));
		}catch (Exception e){
			Log.d("DEBUG_MSG","cannot save transaction");
		}
	}

	public void clearTransaction(String signature, Boolean isBatchProcess){

		ArrayList<Map<String, Object>> filterTransactions = this.getTransaction();
		// Only the first receipt with a matching signature is removed; if none matches, storage is
		// left unchanged and the batch does not advance.
		for(int i = 0; i < filterTransactions.size(); i++){
			if(signature.equals(filterTransactions.get(i).get("signature"))){
				filterTransactions.remove(i);
				GameSDK.getInstance().setSaveInClient(key, Json.encodeArrayJSONObject(filterTransactions));
				Log.d("DEBUG_MSG","Successful request and remove transaction ");
				Log.d("DEBUG_MSG","Cleared Receipt");

				// isBatchProcess is unboxed here, so a null value throws NullPointerException.
				if(isBatchProcess){
					BatchProcess.getInstance().finish();
				}
				break;
			}
		}
	}

	public void restartTransaction(final Context context){
		ArrayList<Map<String, Object>> filterTransactions = getTransaction();

		BatchProcess batchProcess = BatchProcess.getInstance();

		Log.d("DEBUG_MSG","transaction size : "+filterTransactions.size());

		// Each callback keeps its own index j into the list read at the start, so later changes to
		// storage do not shift which receipt it sends.
		for(int i = 0; i < filterTransactions.size(); i++){
			final int j = i;
			batchProcess.addProcess (
					new BatchProcess.CallBack() {
						@Override
						public void execute() {
							HashMap<String, String> rechargeTransaction = new HashMap<String, String>();
							for(String item : filterTransactions.get(j).keySet()) {
								// Converts each value to a string because the outgoing map holds
								// strings; a null value would throw here.
								rechargeTransaction.put(item, filterTransactions.get(j).get(item).toString());
							}
							Log.d("DEBUG_MSG","Start restart transaction for loop Receipt");
							GameSDK.getInstance().setContext(context);
							GameSDK.getInstance().sendToAsync(rechargeTransaction);
						}

						@Override
						public void finish() {
							try{
								Log.d("DEBUG_MSG","finish restart transaction for loop Receipt");
								// Starts the next queued receipt, moving the batch forward after
								// this one finishes.
								BatchProcess.getInstance().execute();
							}catch (Exception e){
								Log.d("DEBUG_MSG","end of finish ");
							}

						}
					}
			);
		}

		// Starts the callback at the batch's current position; an empty list starts nothing.
		batchProcess.execute();

	}


	@Override
	public void execute() {

	}

	@Override
	public void finish() {
		Log.d("DEBUG_MSG","Start the timer and finish recharge in callback function");
	}
}
