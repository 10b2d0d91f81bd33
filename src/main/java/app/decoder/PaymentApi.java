/*
 * Declares the Retrofit endpoints the app calls, and ApiClientFactory turns this interface into a
 * working client. Every endpoint is a GET whose arguments fill the braces of its path template by
 * name, not by position, and Gson decodes each reply into the return type. Several methods share
 * one template and differ only in return type and in the values passed, so the server tells them
 * apart by segment values such as objectif or operation.
 */
package app.decoder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface PaymentApi
  {
    @GET("webresources/generic/{cga}/{sms}/{dif}")
    Call<DecoderStatus> getDecoderStatus(@Path("cga") String cga, @Path("sms") String sms, @Path("dif") String dif);
    /**
     * This template has six segments; getVersionDetails shares the prefix with eight, so only the
     * segment count separates the two routes.
     */
    @GET("webresources/generic/{codecga}/{dif1}/{dif2}/{dif3}/{dif4}/{dif5}")
    Call<AppVersionInfo> getVersionInfo(@Path("codecga") String codecga, @Path("dif1") String dif1, @Path("dif2") String dif2, @Path("dif3") String dif3, @Path("dif4") String dif4, @Path("dif5") String dif5);
    /**
     * Fourteen segments are filled from the arguments. A null argument makes Retrofit throw
     * IllegalArgumentException, and an empty one leaves an empty segment in the path.
     */
    @GET("webresources/paymentWS/{decoderNum}/{codecga}/{reference}/{names}/{matricule}/{number}/{otp}/{operator}/{amount}/{quantite}/{guichet}/{contact}/{observation}/{langue}")
    Call<PaymentResponse> payDecoder(@Path("decoderNum") String decoderNum, @Path("codecga") String codecga, @Path("reference") String reference, @Path("names") String names, @Path("matricule") String matricule, @Path("number") String number, @Path("otp") String otp, @Path("operator") String operator, @Path("amount") String amount, @Path("quantite") String quantite, @Path("guichet") String guichet, @Path("contact") String contact, @Path("observation") String observation, @Path("langue") String langue);
    /**
     * Seven segments under paymentWS, the same template as getTransactions and generateReceipt;
     * here the reply is read as an AgencyList.
     */
    @GET("webresources/paymentWS/{decoderNum}/{codecga}/{matricule}/{objectif}/{langue}/{dif}/{dif2}")
    Call<AgencyList> fetchAgencies(@Path("decoderNum") String decoderNum, @Path("codecga") String codecga, @Path("matricule") String matricule, @Path("objectif") String objectif, @Path("langue") String langue, @Path("dif") String dif, @Path("dif2") String dif2);
    /**
     * Two segments under generic; the reply is decoded into a SubscriberInfo.
     */
    @GET("webresources/generic/{operation}/{decoderNum}")
    Call<SubscriberInfo> getSubscriberInfo(@Path("operation") String operation, @Path("decoderNum") String decoderNum);
    /**
     * Twenty-two segments, so every personal and payment detail travels in the path, and each
     * argument must be non-null.
     */
    @GET("webresources/generic/{operation}/{objectif}/{code_reabo}/{numDecoder}/{offreValue}/{quantite}/{cat_v}/{charme}/{pvr}/{screen2}/{priceMatch}/{operator}/{account}/{otp}/{numCompte}/{sexe}/{nom}/{prenom}/{arrondissement}/{contact}/{email}/{langue}")
    Call<ApiResponse> updateSubscription(@Path("operation") String operation, @Path("objectif") String objectif, @Path("code_reabo") String codeReabo, @Path("numDecoder") String numDecoder, @Path("offreValue") String offreValue, @Path("quantite") String quantite, @Path("cat_v") String catV, @Path("charme") String charme, @Path("pvr") String pvr, @Path("screen2") String screen2, @Path("priceMatch") String priceMatch, @Path("operator") String operator, @Path("account") String account, @Path("otp") String otp, @Path("numCompte") String numCompte, @Path("sexe") String sexe, @Path("nom") String nom, @Path("prenom") String prenom, @Path("arrondissement") String arrondissement, @Path("contact") String contact, @Path("email") String email, @Path("langue") String langue);
    /**
     * Nineteen segments; registerUserWithOtp adds a twentieth, dif1, and both decode into a
     * PaymentResponse.
     */
    @GET("webresources/generic/{operation}/{oprt}/{cni}/{nom}/{prenom}/{datenais}/{sexe}/{pays}/{ville}/{quartier}/{whatsapp}/{email}/{langue}/{login}/{mdp}/{amount}/{operator}/{account}/{otp}")
    Call<PaymentResponse> registerUser(@Path("operation") String operation, @Path("oprt") String oprt, @Path("cni") String cni, @Path("nom") String nom, @Path("prenom") String prenom, @Path("datenais") String datenais, @Path("sexe") String sexe, @Path("pays") String pays, @Path("ville") String ville, @Path("quartier") String quartier, @Path("whatsapp") String whatsapp, @Path("email") String email, @Path("langue") String langue, @Path("login") String login, @Path("mdp") String mdp, @Path("amount") String amount, @Path("operator") String operator, @Path("account") String account, @Path("otp") String otp);
    @GET("webresources/generic/{operation}/{oprt}/{cni}/{nom}/{prenom}/{datenais}/{sexe}/{pays}/{ville}/{quartier}/{whatsapp}/{email}/{langue}/{login}/{mdp}/{amount}/{operator}/{account}/{otp}/{dif1}")
    Call<PaymentResponse> registerUserWithOtp(@Path("operation") String operation, @Path("oprt") String oprt, @Path("cni") String cni, @Path("nom") String nom, @Path("prenom") String prenom, @Path("datenais") String datenais, @Path("sexe") String sexe, @Path("pays") String pays, @Path("ville") String ville, @Path("quartier") String quartier, @Path("whatsapp") String whatsapp, @Path("email") String email, @Path("langue") String langue, @Path("login") String login, @Path("mdp") String mdp, @Path("amount") String amount, @Path("operator") String operator, @Path("account") String account, @Path("otp") String otp, @Path("dif1") String dif1);
    /**
     * Six segments, one fewer than the agency and transaction template, so this call matches a
     * different route even though the names overlap.
     */
    @GET("webresources/paymentWS/{codecga}/{matricule}/{objectif}/{langue}/{dif}/{dif2}")
    Call<PaymentResponse> payDecoderCompact(@Path("codecga") String codecga, @Path("matricule") String matricule, @Path("objectif") String objectif, @Path("langue") String langue, @Path("dif") String dif, @Path("dif2") String dif2);
    @GET("webresources/paymentWS/{op}/{codecga}/{decodernum}/{codeclient}/{numcamtel}/{number}/{otp}/{operator}/{amount}/{langue}")
    @Headers("Content-Type: application/json")
    Call<PaymentResponse> submitPayment(@Path("op") String op, @Path("codecga") String codecga, @Path("decodernum") String decodernum, @Path("codeclient") String codeclient, @Path("numcamtel") String numcamtel, @Path("number") String number, @Path("otp") String otp, @Path("operator") String operator, @Path("amount") String amount, @Path("langue") String langue);
    @GET
    Call<ResponseBody> sendBody(@Url String url);
    /**
     * The only template here with a single segment under generic.
     */
    @GET("webresources/generic/{phoneNumber}")
    Call<ResponseState> checkPhoneNumber(@Path("phoneNumber") String phoneNumber);
    /**
     * A single segment under paymentWS; the reply is decoded as a PaymentResponse.
     */
    @GET("webresources/paymentWS/{decoderNum}")
    Call<PaymentResponse> queryDecoderPayment(@Path("decoderNum") String decoderNum);
    /**
     * The reply is read as a TransactionList, meaning a results array of TransactionItem plus
     * state and msg.
     */
    @GET("webresources/paymentWS/{decoderNum}/{codecga}/{matricule}/{objectif}/{langue}/{dif}/{dif2}")
    Call<TransactionList> getTransactions(@Path("decoderNum") String decoderNum, @Path("codecga") String codecga, @Path("matricule") String matricule, @Path("objectif") String objectif, @Path("langue") String langue, @Path("dif") String dif, @Path("dif2") String dif2);
    /**
     * Same path template as getTransactions, with the "print" objective: the reply names the PDF
     * of a decoder-kit purchase receipt.
     */
    @GET("webresources/paymentWS/{decoderNum}/{codecga}/{matricule}/{objectif}/{langue}/{dif}/{dif2}")
    Call<PaymentResponse> generateReceipt(@Path("decoderNum") String decoderNum, @Path("codecga") String codecga, @Path("matricule") String matricule, @Path("objectif") String objectif, @Path("langue") String langue, @Path("dif") String dif, @Path("dif2") String dif2);
    /**
     * Eight segments; compare getVersionInfo, which has six under the same prefix.
     */
    @GET("webresources/generic/{codecga}/{dif1}/{dif2}/{dif3}/{dif4}/{dif5}/{dif6}/{dif7}")
    Call<AppVersionInfo> getVersionDetails(@Path("codecga") String codecga, @Path("dif1") String dif1, @Path("dif2") String dif2, @Path("dif3") String dif3, @Path("dif4") String dif4, @Path("dif5") String dif5, @Path("dif6") String dif6, @Path("dif7") String dif7);
  }
