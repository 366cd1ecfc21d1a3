/*
 * Holds process-wide settings in a singleton: the default web app URL and the names of app-private
 * files. It also holds two IDs that MainActivity fills in at run time and treats as unset while
 * they are empty.
 */
package pro.selsatra.application

object GlobalData {

    var AppVersion: String = "4.15.1"

  var urlWebApp = "https://app.webapp-host.example" //App URL server ne pas mettre le "/" final ni les parametres

    val UserDeviceIDFileName = "UserDeviceID.conf" //Fichier User Device ID de l'application Android
    val tokenFileName = "TokenData.conf" //Fichier token
    val urlWebAppFileName = "UrlWebApp.conf" //Fichier URL web app
    val urlLogOut = "/?mode=LOGOUT" //ajout à l'url pour logout

    /**
     * Joined with an underscore and a random UUID to form appDeviceID in
     * MainActivity.initAppDeviceID.
     */
    val appDeviceRefID = "WNF" //Reference ID, prefixe de l'appDeviceID

    //Base Variable  Automatique généré !!!
    var appDeviceID : String= ""
    var appNotificationID : String= ""}
