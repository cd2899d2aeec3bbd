/*
 * Holds the localized wording for a one-time sign-in link flow and turns it into an HTML email, a
 * plain-text alternative and small standalone HTML pages. A raw language tag first goes through
 * lang, which maps it to a key of TEXTS. Then of picks that language's record and fills in the app
 * name, and mail, page and rtl build on those two. The HTML from mail can then be passed to
 * withHeader, which inserts a brand header, and to text, which derives the plain-text body.
 * withHeader finds its insertion point by matching the exact container div that mail writes, so
 * the two must stay in step. Every interpolated value goes through esc, and the only shared state
 * is the immutable TEXTS map.
 */
package com.eldanix.auth.magic;

import java.util.Locale;
import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Static-only holder with package-private members; the private constructor below keeps it from
 * being instantiated.
 */
final class MagicTexts {

    /**
     * One language's complete set of strings, filled positionally, so every TEXTS entry must list
     * its twelve strings in exactly this component order. Only subject, intro and button carry the
     * {app} placeholder that of replaces.
     */
    record T(
        String subject,
        String intro,
        String button,
        String ignore,
        String openText,
        String expiredTitle,
        String expiredText,
        String expiredButton,
        String twoFactorTitle,
        String twoFactorText,
        String twoFactorButton,
        String twoFactorWrong
    ) {}

    /**
     * Keys are lowercase base language codes except the two Chinese entries, which carry a script
     * suffix that only the special zh branch in lang produces. Map.ofEntries builds an immutable
     * map and throws at class initialization if a key appears twice, so adding a language with an
     * existing code fails on first use of the class.
     */
    static final Map<String, T> TEXTS = Map.ofEntries(
        Map.entry("en", new T(
            "Sign in to {app}",
            "Press the button to sign in to {app}. The link works once and for 30 minutes.",
            "Sign in to {app}",
            "If this wasn't you, do nothing.",
            "Signing you in… If nothing happens, press the button.",
            "This link has expired",
            "The link was already used or is more than 30 minutes old. Ask for a new one — it takes a minute.",
            "Get a new link",
            "Code from your app",
            "Enter the code from your authenticator app.",
            "Continue",
            "That code didn't work. Try again."
        )),
        Map.entry("es", new T(
            "Iniciar sesión en {app}",
            "Pulsa el botón para entrar en {app}. El enlace funciona una sola vez y durante 30 minutos.",
            "Entrar en {app}",
            "Si no has sido tú, no hagas nada.",
            "Entrando… Si no pasa nada, pulsa el botón.",
            "El enlace ha caducado",
            "El enlace ya se usó o tiene más de 30 minutos. Pide uno nuevo: tarda un minuto.",
            "Pedir un enlace nuevo",
            "Código de tu app",
            "Escribe el código de tu app de autenticación.",
            "Continuar",
            "Ese código no ha funcionado. Inténtalo de nuevo."
        )),
        Map.entry("fr", new T(
            "Connexion à {app}",
            "Appuyez sur le bouton pour vous connecter à {app}. Le lien fonctionne une seule fois, pendant 30 minutes.",
            "Se connecter à {app}",
            "Si ce n'était pas vous, ne faites rien.",
            "Connexion en cours… Si rien ne se passe, appuyez sur le bouton.",
            "Ce lien a expiré",
            "Le lien a déjà été utilisé ou date de plus de 30 minutes. Demandez-en un nouveau, cela prend une minute.",
            "Recevoir un nouveau lien",
            "Code de votre application",
            "Saisissez le code de votre application d'authentification.",
            "Continuer",
            "Ce code ne fonctionne pas. Réessayez."
        )),
        Map.entry("pt", new T(
            "Entrar no {app}",
            "Toque no botão para entrar no {app}. O link funciona uma vez e por 30 minutos.",
            "Entrar no {app}",
            "Se não foi você, não faça nada.",
            "Entrando… Se nada acontecer, toque no botão.",
            "Este link expirou",
            "O link já foi usado ou tem mais de 30 minutos. Peça um novo — leva um minuto.",
            "Pedir um novo link",
            "Código do seu app",
            "Digite o código do seu app autenticador.",
            "Continuar",
            "Esse código não funcionou. Tente de novo."
        )),
        Map.entry("ru", new T(
            "Вход в {app}",
            "Нажмите кнопку, чтобы войти в {app}. Ссылка работает один раз и 30 минут.",
            "Войти в {app}",
            "Если это не вы — ничего не делайте.",
            "Входим… Если ничего не происходит, нажмите кнопку.",
            "Ссылка устарела",
            "Ссылка уже использована или ей больше 30 минут. Запросите новую — это минута.",
            "Запросить новую",
            "Код из приложения",
            "Введите код из приложения-аутентификатора.",
            "Продолжить",
            "Код не подошёл. Попробуйте ещё раз."
        )),
        Map.entry("it", new T(
            "Accedi a {app}",
            "Premi il pulsante per accedere a {app}. Il link funziona una sola volta, per 30 minuti.",
            "Accedi a {app}",
            "Se non sei stato tu, non fare nulla.",
            "Accesso in corso… Se non succede nulla, premi il pulsante.",
            "Il link è scaduto",
            "Il link è già stato usato o ha più di 30 minuti. Chiedine uno nuovo: ci vuole un minuto.",
            "Ricevi un nuovo link",
            "Codice dalla tua app",
            "Inserisci il codice dell'app di autenticazione.",
            "Continua",
            "Il codice non è valido. Riprova."
        )),
        Map.entry("de", new T(
            "Bei {app} anmelden",
            "Tippe auf die Schaltfläche, um dich bei {app} anzumelden. Der Link funktioniert einmal und 30 Minuten lang.",
            "Bei {app} anmelden",
            "Wenn du das nicht warst, tu einfach nichts.",
            "Anmeldung läuft… Wenn nichts passiert, tippe auf die Schaltfläche.",
            "Dieser Link ist abgelaufen",
            "Der Link wurde schon benutzt oder ist älter als 30 Minuten. Fordere einen neuen an – das dauert eine Minute.",
            "Neuen Link anfordern",
            "Code aus deiner App",
            "Gib den Code aus deiner Authenticator-App ein.",
            "Weiter",
            "Der Code hat nicht gepasst. Versuch es noch einmal."
        )),
        Map.entry("ar", new T(
            "تسجيل الدخول إلى {app}",
            "اضغط الزر لتسجيل الدخول إلى {app}. يعمل الرابط مرة واحدة ولمدة 30 دقيقة.",
            "الدخول إلى {app}",
            "إذا لم تكن أنت، فلا تفعل شيئًا.",
            "جارٍ تسجيل الدخول… إذا لم يحدث شيء، اضغط الزر.",
            "انتهت صلاحية الرابط",
            "استُخدم الرابط من قبل أو مرّ عليه أكثر من 30 دقيقة. اطلب رابطًا جديدًا، يستغرق ذلك دقيقة.",
            "اطلب رابطًا جديدًا",
            "الرمز من تطبيقك",
            "أدخل الرمز من تطبيق المصادقة.",
            "متابعة",
            "الرمز غير صحيح. حاول مرة أخرى."
        )),
        Map.entry("tr", new T(
            "{app}'a giriş",
            "{app}'a girmek için düğmeye dokunun. Bağlantı bir kez ve 30 dakika boyunca çalışır.",
            "{app}'a giriş yap",
            "Bu siz değilseniz hiçbir şey yapmayın.",
            "Giriş yapılıyor… Bir şey olmazsa düğmeye dokunun.",
            "Bağlantının süresi doldu",
            "Bağlantı zaten kullanıldı ya da 30 dakikadan eski. Yenisini isteyin, bir dakika sürer.",
            "Yeni bağlantı iste",
            "Uygulamanızdaki kod",
            "Kimlik doğrulama uygulamanızdaki kodu girin.",
            "Devam",
            "Kod çalışmadı. Tekrar deneyin."
        )),
        Map.entry("pl", new T(
            "Logowanie do {app}",
            "Naciśnij przycisk, aby zalogować się do {app}. Link działa raz i przez 30 minut.",
            "Zaloguj się do {app}",
            "Jeśli to nie Ty, nic nie rób.",
            "Logowanie… Jeśli nic się nie dzieje, naciśnij przycisk.",
            "Link wygasł",
            "Link został już użyty lub ma ponad 30 minut. Poproś o nowy — to zajmie minutę.",
            "Poproś o nowy link",
            "Kod z aplikacji",
            "Wpisz kod z aplikacji uwierzytelniającej.",
            "Dalej",
            "Kod nie pasuje. Spróbuj ponownie."
        )),
        Map.entry("nl", new T(
            "Inloggen bij {app}",
            "Druk op de knop om in te loggen bij {app}. De link werkt één keer en 30 minuten lang.",
            "Inloggen bij {app}",
            "Was jij dit niet? Doe dan niets.",
            "Bezig met inloggen… Gebeurt er niets, druk dan op de knop.",
            "Deze link is verlopen",
            "De link is al gebruikt of ouder dan 30 minuten. Vraag een nieuwe aan, dat duurt een minuut.",
            "Nieuwe link aanvragen",
            "Code uit je app",
            "Voer de code uit je authenticator-app in.",
            "Doorgaan",
            "Die code werkte niet. Probeer het opnieuw."
        )),
        Map.entry("el", new T(
            "Σύνδεση στο {app}",
            "Πατήστε το κουμπί για να συνδεθείτε στο {app}. Ο σύνδεσμος λειτουργεί μία φορά και για 30 λεπτά.",
            "Σύνδεση στο {app}",
            "Αν δεν ήσασταν εσείς, μην κάνετε τίποτα.",
            "Γίνεται σύνδεση… Αν δεν συμβεί τίποτα, πατήστε το κουμπί.",
            "Ο σύνδεσμος έληξε",
            "Ο σύνδεσμος έχει ήδη χρησιμοποιηθεί ή είναι παλαιότερος από 30 λεπτά. Ζητήστε νέο — παίρνει ένα λεπτό.",
            "Ζητήστε νέο σύνδεσμο",
            "Κωδικός από την εφαρμογή",
            "Πληκτρολογήστε τον κωδικό από την εφαρμογή ελέγχου ταυτότητας.",
            "Συνέχεια",
            "Ο κωδικός δεν ταίριαξε. Δοκιμάστε ξανά."
        )),
        Map.entry("ja", new T(
            "{app} にログイン",
            "ボタンを押すと {app} にログインします。リンクは 1 回だけ、30 分間有効です。",
            "{app} にログイン",
            "心当たりがない場合は、何もしないでください。",
            "ログインしています… 何も起きない場合はボタンを押してください。",
            "リンクの有効期限が切れました",
            "このリンクは使用済みか、30 分以上経過しています。新しいリンクを請求してください（1 分ほどで届きます）。",
            "新しいリンクを請求",
            "アプリのコード",
            "認証アプリに表示されたコードを入力してください。",
            "続ける",
            "コードが正しくありません。もう一度お試しください。"
        )),
        Map.entry("ko", new T(
            "{app} 로그인",
            "버튼을 눌러 {app}에 로그인하세요. 링크는 한 번, 30분 동안만 작동합니다.",
            "{app}에 로그인",
            "본인이 요청하지 않았다면 아무것도 하지 마세요.",
            "로그인 중… 아무 일도 없으면 버튼을 누르세요.",
            "링크가 만료되었습니다",
            "이미 사용했거나 30분이 지난 링크입니다. 새 링크를 요청하세요. 1분이면 됩니다.",
            "새 링크 요청",
            "앱의 인증 코드",
            "인증 앱에 표시된 코드를 입력하세요.",
            "계속",
            "코드가 맞지 않습니다. 다시 시도하세요."
        )),
        Map.entry("zh-Hans", new T(
            "登录 {app}",
            "点击按钮即可登录 {app}。链接只能使用一次，30 分钟内有效。",
            "登录 {app}",
            "如果不是你本人操作，什么都不用做。",
            "正在登录… 如果没有反应，请点击按钮。",
            "链接已失效",
            "链接已被使用或已超过 30 分钟。请重新获取，只需一分钟。",
            "获取新链接",
            "验证器中的代码",
            "请输入身份验证器应用中的代码。",
            "继续",
            "代码不正确，请重试。"
        )),
        Map.entry("zh-Hant", new T(
            "登入 {app}",
            "點按按鈕即可登入 {app}。連結只能使用一次，30 分鐘內有效。",
            "登入 {app}",
            "如果不是你本人操作，什麼都不用做。",
            "正在登入… 如果沒有反應，請點按按鈕。",
            "連結已失效",
            "連結已被使用或已超過 30 分鐘。請重新取得，只需一分鐘。",
            "取得新連結",
            "驗證器中的代碼",
            "請輸入驗證器應用程式中的代碼。",
            "繼續",
            "代碼不正確，請再試一次。"
        )),
        Map.entry("vi", new T(
            "Đăng nhập {app}",
            "Bấm nút để đăng nhập {app}. Liên kết chỉ dùng được một lần, trong 30 phút.",
            "Đăng nhập {app}",
            "Nếu không phải bạn, đừng làm gì cả.",
            "Đang đăng nhập… Nếu không có gì xảy ra, hãy bấm nút.",
            "Liên kết đã hết hạn",
            "Liên kết đã được dùng hoặc đã quá 30 phút. Hãy yêu cầu liên kết mới — chỉ mất một phút.",
            "Yêu cầu liên kết mới",
            "Mã từ ứng dụng",
            "Nhập mã từ ứng dụng xác thực của bạn.",
            "Tiếp tục",
            "Mã không đúng. Hãy thử lại."
        )),
        Map.entry("id", new T(
            "Masuk ke {app}",
            "Tekan tombol untuk masuk ke {app}. Tautan hanya berlaku sekali dan selama 30 menit.",
            "Masuk ke {app}",
            "Jika ini bukan Anda, abaikan saja.",
            "Sedang masuk… Jika tidak terjadi apa-apa, tekan tombolnya.",
            "Tautan sudah kedaluwarsa",
            "Tautan sudah dipakai atau berumur lebih dari 30 menit. Minta tautan baru — hanya semenit.",
            "Minta tautan baru",
            "Kode dari aplikasi",
            "Masukkan kode dari aplikasi autentikator Anda.",
            "Lanjut",
            "Kode tidak cocok. Coba lagi."
        )),
        Map.entry("kk", new T(
            "{app}-ке кіру",
            "{app}-ке кіру үшін түймені басыңыз. Сілтеме бір рет және 30 минут жұмыс істейді.",
            "{app}-ке кіру",
            "Егер бұл сіз болмасаңыз, ештеңе істемеңіз.",
            "Кіріп жатырмыз… Ештеңе болмаса, түймені басыңыз.",
            "Сілтеменің мерзімі өтті",
            "Сілтеме бұрын қолданылған немесе 30 минуттан асқан. Жаңасын сұраңыз — бір минут қана.",
            "Жаңа сілтеме сұрау",
            "Қолданбадағы код",
            "Аутентификатор қолданбасындағы кодты енгізіңіз.",
            "Жалғастыру",
            "Код сәйкес келмеді. Қайта көріңіз."
        )),
        Map.entry("uz", new T(
            "{app}'ga kirish",
            "{app}'ga kirish uchun tugmani bosing. Havola bir marta va 30 daqiqa ishlaydi.",
            "{app}'ga kirish",
            "Agar bu siz bo'lmasangiz, hech narsa qilmang.",
            "Kirilmoqda… Hech narsa bo'lmasa, tugmani bosing.",
            "Havola eskirgan",
            "Havola allaqachon ishlatilgan yoki 30 daqiqadan oshgan. Yangisini so'rang — bir daqiqa oladi.",
            "Yangi havola so'rash",
            "Ilovadagi kod",
            "Autentifikator ilovasidagi kodni kiriting.",
            "Davom etish",
            "Kod mos kelmadi. Qayta urinib ko'ring."
        )),
        Map.entry("ky", new T(
            "{app}'ке кирүү",
            "{app}'ке кирүү үчүн баскычты басыңыз. Шилтеме бир жолу жана 30 мүнөт иштейт.",
            "{app}'ке кирүү",
            "Эгер бул сиз болбосоңуз, эч нерсе кылбаңыз.",
            "Кирип жатабыз… Эч нерсе болбосо, баскычты басыңыз.",
            "Шилтеменин мөөнөтү бүттү",
            "Шилтеме мурун колдонулган же 30 мүнөттөн ашкан. Жаңысын сураңыз — бир мүнөт эле.",
            "Жаңы шилтеме суроо",
            "Колдонмодогу код",
            "Аутентификатор колдонмосундагы кодду киргизиңиз.",
            "Улантуу",
            "Код туура келген жок. Кайра аракет кылыңыз."
        )),
        Map.entry("he", new T(
            "כניסה ל-{app}",
            "לחצו על הכפתור כדי להיכנס ל-{app}. הקישור פועל פעם אחת ולמשך 30 דקות.",
            "כניסה ל-{app}",
            "אם זה לא הייתם אתם, אל תעשו דבר.",
            "מתחברים… אם לא קורה כלום, לחצו על הכפתור.",
            "תוקף הקישור פג",
            "הקישור כבר נוצל או שעברו יותר מ-30 דקות. בקשו קישור חדש — זה לוקח דקה.",
            "בקשת קישור חדש",
            "קוד מהאפליקציה",
            "הזינו את הקוד מאפליקציית האימות.",
            "המשך",
            "הקוד לא מתאים. נסו שוב."
        )),
        Map.entry("hr", new T(
            "Prijava u {app}",
            "Pritisnite gumb za prijavu u {app}. Poveznica radi jednom i 30 minuta.",
            "Prijavi se u {app}",
            "Ako to niste bili vi, ne radite ništa.",
            "Prijavljujemo vas… Ako se ništa ne dogodi, pritisnite gumb.",
            "Poveznica je istekla",
            "Poveznica je već iskorištena ili je starija od 30 minuta. Zatražite novu — traje minutu.",
            "Zatraži novu poveznicu",
            "Kôd iz aplikacije",
            "Unesite kôd iz aplikacije za autentifikaciju.",
            "Nastavi",
            "Kôd ne odgovara. Pokušajte ponovno."
        )),
        Map.entry("sr", new T(
            "Prijava na {app}",
            "Pritisnite dugme da se prijavite na {app}. Link radi jednom i 30 minuta.",
            "Prijavi se na {app}",
            "Ako to niste bili vi, ne radite ništa.",
            "Prijavljujemo vas… Ako se ništa ne desi, pritisnite dugme.",
            "Link je istekao",
            "Link je već iskorišćen ili je stariji od 30 minuta. Zatražite novi — traje minut.",
            "Zatraži novi link",
            "Kod iz aplikacije",
            "Unesite kod iz aplikacije za autentifikaciju.",
            "Nastavi",
            "Kod ne odgovara. Pokušajte ponovo."
        )),
        Map.entry("hu", new T(
            "Belépés a {app}be",
            "Nyomja meg a gombot a {app}be való belépéshez. A link egyszer és 30 percig működik.",
            "Belépés a {app}be",
            "Ha nem Ön volt, ne tegyen semmit.",
            "Belépés folyamatban… Ha semmi sem történik, nyomja meg a gombot.",
            "A link lejárt",
            "A linket már felhasználták, vagy 30 percnél régebbi. Kérjen újat — egy perc az egész.",
            "Új link kérése",
            "Kód az alkalmazásból",
            "Írja be a hitelesítő alkalmazásban látható kódot.",
            "Tovább",
            "A kód nem megfelelő. Próbálja újra."
        )),
        Map.entry("ro", new T(
            "Conectare la {app}",
            "Apăsați butonul ca să intrați în {app}. Linkul funcționează o singură dată, timp de 30 de minute.",
            "Intră în {app}",
            "Dacă nu ați fost dvs., nu faceți nimic.",
            "Vă conectăm… Dacă nu se întâmplă nimic, apăsați butonul.",
            "Linkul a expirat",
            "Linkul a fost deja folosit sau are peste 30 de minute. Cereți unul nou — durează un minut.",
            "Cere un link nou",
            "Codul din aplicație",
            "Introduceți codul din aplicația de autentificare.",
            "Continuă",
            "Codul nu se potrivește. Încercați din nou."
        )),
        Map.entry("da", new T(
            "Log ind på {app}",
            "Tryk på knappen for at logge ind på {app}. Linket virker én gang og i 30 minutter.",
            "Log ind på {app}",
            "Hvis det ikke var dig, skal du ikke gøre noget.",
            "Logger ind… Sker der ikke noget, så tryk på knappen.",
            "Linket er udløbet",
            "Linket er allerede brugt eller over 30 minutter gammelt. Bed om et nyt — det tager et minut.",
            "Få et nyt link",
            "Kode fra din app",
            "Indtast koden fra din godkendelsesapp.",
            "Fortsæt",
            "Koden passede ikke. Prøv igen."
        )),
        Map.entry("cs", new T(
            "Přihlášení do {app}",
            "Stiskněte tlačítko a přihlaste se do {app}. Odkaz funguje jednou a 30 minut.",
            "Přihlásit se do {app}",
            "Pokud jste to nebyli vy, nic nedělejte.",
            "Přihlašujeme vás… Pokud se nic neděje, stiskněte tlačítko.",
            "Platnost odkazu vypršela",
            "Odkaz už byl použit nebo je starší než 30 minut. Požádejte o nový — zabere to minutu.",
            "Získat nový odkaz",
            "Kód z aplikace",
            "Zadejte kód z ověřovací aplikace.",
            "Pokračovat",
            "Kód nesedí. Zkuste to znovu."
        )),
        Map.entry("sk", new T(
            "Prihlásenie do {app}",
            "Stlačte tlačidlo a prihláste sa do {app}. Odkaz funguje raz a 30 minút.",
            "Prihlásiť sa do {app}",
            "Ak ste to neboli vy, nerobte nič.",
            "Prihlasujeme vás… Ak sa nič nedeje, stlačte tlačidlo.",
            "Platnosť odkazu vypršala",
            "Odkaz už bol použitý alebo je starší ako 30 minút. Požiadajte o nový — zaberie to minútu.",
            "Získať nový odkaz",
            "Kód z aplikácie",
            "Zadajte kód z overovacej aplikácie.",
            "Pokračovať",
            "Kód nesedí. Skúste to znova."
        ))
    );

    /**
     * Used as the app name in of and as the brand name in withHeader whenever the caller passes
     * null or a blank string.
     */
    static final String DEFAULT_APP = "Layers";

    /**
     * Never called; it exists only so the class cannot be instantiated.
     */
    private MagicTexts() {
    }

    /**
     * Normalizes a raw tag or an Accept-Language style list into a key that exists in TEXTS,
     * falling back to "en". For example, "pt_BR,pt;q=0.9" keeps "pt_BR", becomes "pt-BR", then
     * "pt-br", then base "pt", which is a key, so "pt" is returned. An input such as ",de" leaves
     * an empty first entry and ends as "en".
     */
    static String lang(String raw) {
        // Null or blank input returns before any splitting, so the later steps always work on a
        // real string.
        if (raw == null || raw.isBlank()) {
            return "en";
        }
        // Underscores become hyphens, so Java-style tags like "pt_BR" split the same way as
        // "pt-BR".
        // Only the first entry of a list such as "de-AT,de;q=0.9" is used, without its weight.
        String v = raw.split("[,;]", -1)[0].trim().replace('_', '-');
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so tags like
        // "TR" compare reliably.
        String low = v.toLowerCase(Locale.ROOT);
        // Handled before the base lookup because TEXTS has no plain "zh" key. For example, "zh-TW"
        // ends with "-tw" and gives zh-Hant, "zh-Hant-CN" contains "hant" and gives zh-Hant, and
        // "zh" or "zh-CN" gives zh-Hans.
        if (low.startsWith("zh")) {
            // Traditional for the Hant script or TW/HK/MO regions, Simplified otherwise.
            return (low.contains("hant") || low.endsWith("-tw") || low.endsWith("-hk") || low.endsWith("-mo"))
                ? "zh-Hant" : "zh-Hans";
        }
        // Keeps only the part before the first hyphen, so region and script subtags such as "-AT"
        // in "de-AT" are dropped.
        String base = low.split("-")[0];
        // Maps the legacy ISO code for Hebrew, still produced by older Java Locale handling, to
        // the key used in TEXTS.
        if ("iw".equals(base)) {
            base = "he";
        }
        // Does the same for the legacy Indonesian code, so "in-ID" resolves to "id".
        if ("in".equals(base)) {
            base = "id";
        }
        // Any base without its own entry, such as "fi", falls back to English rather than failing.
        return TEXTS.containsKey(base) ? base : "en";
    }

    /**
     * Same as the two-argument form with DEFAULT_APP as the app name.
     */
    static T of(String lang) {
        return of(lang, DEFAULT_APP);
    }

    /**
     * Returns a fresh record with the app name filled in, leaving the shared TEXTS entries
     * untouched. Because lang only returns "en", a Chinese key or a base already checked against
     * TEXTS, the English default in getOrDefault acts only as a backstop.
     */
    static T of(String lang, String app) {
        T t = TEXTS.getOrDefault(lang(lang), TEXTS.get("en"));
        // The name is trimmed, so "  Acme " becomes "Acme", and null or blank falls back to
        // DEFAULT_APP.
        String appName = (app != null && !app.isBlank()) ? app.trim() : DEFAULT_APP;
        // String.replace substitutes every literal occurrence without regex, so an app name
        // containing characters such as "$" or "\" is inserted as is. The other nine strings are
        // copied unchanged because they have no placeholder.
        return new T(
            t.subject().replace("{app}", appName),
            t.intro().replace("{app}", appName),
            t.button().replace("{app}", appName),
            t.ignore(),
            t.openText(),
            t.expiredTitle(),
            t.expiredText(),
            t.expiredButton(),
            t.twoFactorTitle(),
            t.twoFactorText(),
            t.twoFactorButton(),
            t.twoFactorWrong()
        );
    }

    /**
     * True only for Arabic and Hebrew. Because it goes through lang, a raw "iw" or "ar-EG" also
     * counts as right-to-left.
     */
    static boolean rtl(String lang) {
        String l = lang(lang);
        return "ar".equals(l) || "he".equals(l);
    }

    /**
     * Builds the email as a single HTML string with inline styles, and returns the subject
     * separately as plain text.
     */
    static Mail mail(String lang, String url, String app) {
        T t = of(lang, app);
        // Sets the document direction so Arabic and Hebrew mails lay out right to left.
        String dir = rtl(lang) ? "rtl" : "ltr";
        // The lang attribute uses the normalized key, not the raw input. The intro, button label,
        // URL and ignore line all go through esc, so a quote or ampersand in the link stays inside
        // the href value. The container div written here is the exact marker withHeader searches
        // for.
        String html = "<!doctype html><html lang=\"" + lang(lang) + "\" dir=\"" + dir + "\">"
            + "<head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
            + "<body style=\"margin:0;padding:32px 16px;background:#fff;color:#111;font:16px/1.5 -apple-system,"
            + "BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif\">"
            + "<div style=\"max-width:480px;margin:0 auto\">"
            + "<p style=\"margin:0 0 24px\">" + esc(t.intro()) + "</p>"
            + "<p style=\"margin:0 0 24px\"><a href=\"" + esc(url) + "\" style=\"display:inline-block;padding:12px 24px;"
            + "border-radius:8px;background:#2456d6;color:#fff;text-decoration:none;font-weight:600\">"
            + esc(t.button()) + "</a></p>"
            + "<p style=\"margin:0;color:#555;font-size:14px\">" + esc(t.ignore()) + "</p>"
            + "</div></body></html>";
        // The subject is not escaped because it is returned as a plain string rather than embedded
        // in the HTML.
        return new Mail(t.subject(), html);
    }

    /**
     * Injects a brand header (logo + brand name) into the mail HTML. Only
     * {@code https://} logo URLs are included.
     */
    static String withHeader(String html, String logoUrl, String brandName) {
        // Must match, character for character, the container div that mail emits. A change in
        // either place silently turns withHeader into a no-op.
        String marker = "<div style=\"max-width:480px;margin:0 auto\">";
        int at = html.indexOf(marker);
        // HTML without the marker, for example from another template, is returned unchanged rather
        // than getting a header in a guessed position.
        if (at < 0) {
            return html;
        }
        StringBuilder head = new StringBuilder("<p style=\"margin:0 0 20px\">");
        if (logoUrl != null && logoUrl.startsWith("https://")) {
            head.append("<img src=\"").append(esc(logoUrl))
                .append("\" width=\"28\" height=\"28\" alt=\"\" style=\"vertical-align:middle;")
                .append("border-radius:6px;margin-right:8px\">");
        }
        // The brand name is escaped and trimmed, falling back to DEFAULT_APP when null or blank,
        // so the header always shows some text.
        head.append("<b style=\"vertical-align:middle;font-size:16px\">")
            .append(esc(brandName != null && !brandName.isBlank() ? brandName.trim() : DEFAULT_APP))
            .append("</b></p>");
        // Inserts right after the container's opening tag, so the header becomes its first child
        // above the intro paragraph. Only the first occurrence of the marker is used.
        int end = at + marker.length();
        return html.substring(0, end) + head + html.substring(end);
    }

    /** Plain-text alternative of the mail HTML, with the link appended. */
    static String text(String html, String url) {
        // The order matters here. The head goes first because its meta tags would otherwise leave
        // nothing useful, and DOTALL lets it span lines. Paragraph ends become blank lines before
        // the remaining tags are stripped. Entities are decoded only after stripping, so escaped
        // text such as "&lt;b&gt;" survives as "<b>" instead of being taken for a tag and removed.
        String t = html.replaceAll("(?is)<head>.*?</head>", "")
            .replaceAll("(?i)</p>", "\n\n")
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("<[^>]+>", "");
        // Decoding after stripping also turns entities such as "&amp;" back into "&". Trailing
        // spaces and tabs before a newline are removed so that whitespace-only lines count as
        // empty in the next step.
        t = HtmlUtils.htmlUnescape(t).replaceAll("[ \t]+\n", "\n");
        // Collapses runs of three or more newlines into one blank line and trims both ends, so
        // adjacent paragraph breaks never stack up.
        t = t.replaceAll("\n{3,}", "\n\n").trim();
        // The URL goes on its own line after a blank line and ends with a newline, so it can be
        // copied even where the HTML button is not shown.
        return t + "\n\n" + url + "\n";
    }

    /** Simple page; with a nonce and a form action, a nonce-tagged script auto-submits the form. */
    static String page(String lang, String title, String text, String formAction,
                       Map<String, String> hidden, String inputName, String button,
                       String linkHref, String linkText, String nonce) {
        // Each optional part is controlled by a null check. A null formAction omits the whole form
        // and the script, and a null linkHref omits the link, so the same method serves pages with
        // a form, with a link, or with text only.
        StringBuilder out = new StringBuilder();
        // The robots meta asks search engines not to index the page, and no-referrer stops the
        // browser from sending this page's URL as the Referer when the user follows the link or
        // submits the form. The title and text are escaped, and null becomes an empty string
        // through esc.
        out.append("<!doctype html><html lang=\"").append(lang(lang)).append("\" dir=\"")
            .append(rtl(lang) ? "rtl" : "ltr").append("\">")
            .append("<head><meta charset=\"utf-8\"><meta name=\"viewport\"")
            .append(" content=\"width=device-width,initial-scale=1\"><meta name=\"robots\"")
            .append(" content=\"noindex\"><meta name=\"referrer\" content=\"no-referrer\">")
            .append("<title>").append(esc(title)).append("</title>")
            .append("<style>body{margin:0;padding:48px 16px;")
            .append("font:16px/1.5 -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,sans-serif;")
            .append("color:#111;background:#fff}main{max-width:480px;margin:0 auto}h1{font-size:24px;")
            .append("margin:0 0 12px}p{margin:0 0 16px}input{font:inherit;padding:10px;width:10em;")
            .append("margin:0 0 16px;display:block}button,a.b{display:inline-block;font:inherit;")
            .append("padding:10px 20px;border:0;border-radius:8px;background:#2456d6;color:#fff;")
            .append("text-decoration:none;cursor:pointer}</style></head><body><main>")
            .append("<h1>").append(esc(title)).append("</h1><p>").append(esc(text)).append("</p>");
        // The id "f" given to the form is what the auto-submit script looks up, so it must not
        // change on its own.
        if (formAction != null) {
            // The form always posts to formAction, which is escaped so its query string stays
            // inside the attribute.
            out.append("<form id=\"f\" method=\"post\" action=\"").append(esc(formAction)).append("\">");
            if (hidden != null) {
                // Every hidden name and value is escaped, and fields are written in the iteration
                // order of the map passed in.
                hidden.forEach((k, v) -> out.append("<input type=\"hidden\" name=\"")
                    .append(esc(k)).append("\" value=\"").append(esc(v)).append("\">"));
            }
            // The visible field is set up for a numeric one-time code: it asks for a numeric
            // keyboard, allows autofill from a one-time-code source, takes at most ten characters
            // and must be filled before a normal submit.
            if (inputName != null) {
                out.append("<input name=\"").append(esc(inputName))
                    .append("\" inputmode=\"numeric\" autocomplete=\"one-time-code\" maxlength=\"10\"")
                    .append(" required autofocus>");
            }
            // The button label is escaped, and a null label gives an empty button.
            out.append("<button type=\"submit\">").append(esc(button)).append("</button></form>");
        }
        // The link is independent of the form and can appear with or without it. It is styled as a
        // button through the "a.b" rule, and a null linkText gives an empty anchor.
        if (linkHref != null) {
            out.append("<p><a class=\"b\" href=\"").append(esc(linkHref))
                .append("\">").append(esc(linkText)).append("</a></p>");
        }
        // The script is added only when both a nonce and a form exist, because it submits form
        // "f". The nonce attribute lets it run under a Content-Security-Policy that permits only
        // scripts carrying a matching nonce. form.submit() skips constraint validation, so if
        // inputName is also set, the required field is posted empty.
        if (nonce != null && formAction != null) {
            out.append("<script nonce=\"").append(esc(nonce)).append("\">")
                .append("document.getElementById('f').submit();</script>");
        }
        out.append("</main></body></html>");
        return out.toString();
    }

    /**
     * Every dynamic value in this class is escaped here, and null becomes an empty string. With
     * UTF-8 as the encoding, Spring escapes only markup characters such as quotes, ampersands and
     * angle brackets, so the non-Latin texts stay as literal characters.
     */
    static String esc(String value) {
        return value == null ? "" : HtmlUtils.htmlEscape(value, "UTF-8");
    }

    /**
     * Result of mail: a plain-text subject and a complete HTML document, whose html can then be
     * passed to withHeader and text.
     */
    record Mail(String subject, String html) {
    }
}
