/*
 * Holds one purchasable item's data: an id array, a transaction number, two type strings, a point
 * amount and its SkuDetails, each set and read through its own accessor. getArrayListId copies the
 * id array into a list for callers that need a collection rather than indexed access.
 */
package SDKList;

import googlePlayBilling.SkuDetails;

import java.util.ArrayList;

public class GoogleProduct {
	
	private String[] id; 
	private String transactionNumber;
	private ArrayList<String> productList = new ArrayList<String>();
	/**
	 * type and productType start as empty strings, while transactionNumber and skuDetails stay
	 * null until their setters run.
	 */
	private String type = "";
	private String productType = "";
	private int gamepoint;

	private SkuDetails skuDetails;
	
	public void setId(String[] id) {
		this.id = id;
	}
	
	/**
	 * Throws if setId was never called or index is outside 0 to getIdLength()-1.
	 */
	public String getId(int index) {
		return id[index];
	}
	
	public int getIdLength(){
		return id.length;
	}

	public void setType(String type){
		this.type = type;
	}

	public String getType(){
		return type;
	}

	public void setTransactionNumber(String transactionNumber){
		this.transactionNumber = transactionNumber;
	}

	public String getTransactionNumber(){
		return transactionNumber;
	}
	
	public ArrayList<String> getArrayListId(){
		// The same list object is cleared and refilled on every call, so a list returned earlier
		// changes when this runs again.
		productList.clear();
		for(int i = 0; i < getIdLength(); i++){
			productList.add(getId(i));
		}
		return productList;
	}

	public void setGamepoint(int gamepoint) {
		this.gamepoint = gamepoint;
	}

	public int getGamepoint() {
		return gamepoint;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public SkuDetails getSkuDetails(){
		return this.skuDetails;
	}

	public void setProductType(String productType){
		this.productType = productType;
	}

	public String getProductType(){
		return this.productType;
	}
}
