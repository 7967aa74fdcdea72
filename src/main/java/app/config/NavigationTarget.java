/*
 * Places or actions a navigation request can name. Most constants are screens ending in Activity,
 * others are actions such as logout, sharing the app or changing sound state, plus Default.
 */
package app.config;

public enum NavigationTarget {
    HomeActivity,
    MainActivity,
    MultiChoiceActivity,
    WordListMetaDataActivity,
    DictionaryActivity,
    LoginActivity,
    MyZoneActivity,
    QuizGameActivtiy,
    ContactUsActivity,
    LogoutAction,
    ChangeMutliChoiceSoundState,
    RegistrationActivity,
    QuizTabActivity,
    TermOfUseAction,
    AboutAction,
    GoToWebsiteAction,
    LoginDialogActivity,
    PreRegisterActivity,
    ShareAppAction,
    ChooseLevelActivity,
    ResetPasswordActivity,
    ChangePasswordActivity,
    SettingsActivity,
    UpdateMyWordListSizeActivity,
    RemoveAdsAction,
    QuickQuizesMetaActivity,
    VideoAction,
    PrivacyPolicyActivity,
    ImageGameActivity,
    PurchaseCurrencyActivity,
    ChooseGameActivity,
    Default
}
