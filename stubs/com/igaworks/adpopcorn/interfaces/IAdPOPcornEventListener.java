/* Stand-in for the IGAWorks Adpopcorn event listener (see IgawCommon). */
package com.igaworks.adpopcorn.interfaces;

public interface IAdPOPcornEventListener {
	void OnClosedOfferWallPage();
}
