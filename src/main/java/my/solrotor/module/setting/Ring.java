/*
 * Data holder for one entry of a ring list, either a category header or a selectable item. The
 * constructor that is called decides the kind. The string fields default to empty and limit
 * defaults to 0, so unset fields are never null unless null is passed in.
 */
package my.solrotor.module.setting;

public class Ring {
	private static final String TAG = Ring.class.getSimpleName();
	
	private boolean isHeader;	
	private boolean isSelected;
	private String category = "";
	private String itemName = "";
	private int limit = 0;
	private String imageLink = "";
	
	public Ring(){
		isHeader = false;
		isSelected = false;
	}
	
	/**
	 * Header row: only the category and limit are set, and isHeader is true.
	 */
	public Ring(String category, int limit){
		this.category = category;
		this.limit = limit;
		isHeader = true;		
	}
	
	/**
	 * Item row with its category and limit; isHeader stays false. isSelected is unboxed, so
	 * passing null throws a NullPointerException.
	 */
	public Ring(String category, int limit, String itemName, String imageLink, Boolean isSelected){
		this.category = category;
		this.limit = limit;
		this.itemName = itemName;
		this.imageLink = imageLink;
		this.isSelected = isSelected;
	}
	
	/**
	 * Item with only a name and an image link: the category is empty, the limit is 0 and the item
	 * is not selected.
	 */
	public Ring(String itemName, String imageLink){
		this.itemName = itemName;
		this.imageLink = imageLink;
	}	

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
 
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
 	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

}
