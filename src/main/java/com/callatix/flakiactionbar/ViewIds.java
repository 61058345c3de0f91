/*
 * Fixed view resource ids that the activities pass to findViewById and to fragment transactions.
 * Each has to equal the id of the matching view in the loaded layout for the lookup to find it.
 */
package com.callatix.flakiactionbar;

public final class ViewIds {

	public static final int layoutBojaPozadine = 2131296280;
	public static final int textMenija = 2131296302;
	public static final int frameMaster = 2131296303;

	public static final int rootMaster = 2131296276;
	public static final int childMaster = 2131296278;
	public static final int linearniZaMenu = 2131296279;
	public static final int linearniZaMenuWrap = 2131296277;
	public static final int ikonaAplikacije = 2131296281;
	public static final int textImeAplikacije = 2131296282;
	public static final int settingsButton = 2131296283;
	public static final int dimerSettings = 2131296284;
	public static final int layoutZaReklamu = 2131296285;

}
