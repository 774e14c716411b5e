// Stand-in for the WYD passport framework's game delegate: the game's side, which the passport
// plug-ins call back (through ASynPassport.getCurrentPasspor().getDelegate()) with JSON texts.
package com.privelix.passport;

public interface PassportDelegate {
	void onLoginSuccess(String json);

	void onLoginFail(String json);

	void onLogoutSuccess(String json);

	void onProductPurchaseFail(String json);

	void onCompleteTransaction(String json);
}
