/*
 * Holds localized wording for an email that lets a reader sign in and save a copy of a document,
 * and assembles that email from it. Two unmodifiable tables keyed by language code supply the
 * phrases. mail() resolves the code through MagicTexts.lang, falls back to the English entry for
 * any code a table lacks, fills the brace placeholders, and builds one HTML string with inline
 * styles plus a subject line. title() turns a raw file name into the short title that may appear
 * in the lead sentence. All members are static and the tables are built once at class
 * initialisation, so no mutable state is shared between calls.
 */
package com.eldanix.auth.magic;

import java.util.Map;

final class MagicCopyTexts {

    /**
     * One locale's phrase set, filled by plain string replacement in mail(). subject and madeIn
     * take {app}, lead takes {doc} and {app}, titled takes {title}, and reason takes {host}; doc
     * and button are used as they are. A placeholder put into any other field, or spelled
     * differently, reaches the email unreplaced, because mail() only replaces these exact pairs.
     */
    record CopyText(String subject, String lead, String doc, String titled,
                    String button, String reason, String madeIn) {}

    /**
     * Keys must match the codes mail() gets back from MagicTexts.lang; a code with no entry
     * quietly gets the English set. Map.ofEntries throws on a duplicate key or a null key or
     * value, so a repeated entry makes class initialisation fail instead of overriding the first.
     * In each entry, doc is shaped to sit in the lead's {doc} slot when no title is known and
     * titled is its counterpart when one is, so both must fit the grammar of the same locale's
     * lead sentence.
     */
    static final Map<String, CopyText> TEXTS = Map.ofEntries(
            Map.entry("en", new CopyText(
                    "Your copy is waiting — sign in to {app}",
                    "You asked to save your copy of {doc}. Press the button: you will sign in to {app} and the copy will be in your Drive. No password needed; the link works once and for 30 minutes.",
                    "the document",
                    "“{title}”",
                    "Save my copy",
                    "You received this email because you asked to save a copy on {host}. We use this address only for this email and your account.",
                    "Made in {app}")),
            Map.entry("es", new CopyText(
                    "Su copia le espera: entre en {app}",
                    "Pidió guardar su copia {doc}. Pulse el botón: entrará en {app} y la copia quedará en su Drive. No hace falta contraseña; el enlace funciona una vez y durante 30 minutos.",
                    "del documento",
                    "de «{title}»",
                    "Guardar mi copia",
                    "Recibe este correo porque pidió guardar una copia en {host}. Usamos esta dirección solo para este correo y su cuenta.",
                    "Hecho en {app}")),
            Map.entry("fr", new CopyText(
                    "Votre copie vous attend — connectez-vous à {app}",
                    "Vous avez demandé à enregistrer votre copie de {doc}. Appuyez sur le bouton : vous serez connecté à {app} et la copie sera dans votre Drive. Pas de mot de passe ; le lien fonctionne une fois et pendant 30 minutes.",
                    "ce document",
                    "« {title} »",
                    "Enregistrer ma copie",
                    "Vous recevez cet e-mail parce que vous avez demandé à enregistrer une copie sur {host}. Nous utilisons cette adresse uniquement pour cet e-mail et votre compte.",
                    "Fait avec {app}")),
            Map.entry("pt", new CopyText(
                    "Sua cópia está à espera — entre no {app}",
                    "Você pediu para salvar sua cópia {doc}. Toque no botão: você entrará no {app} e a cópia ficará no seu Drive. Sem senha; o link funciona uma vez e por 30 minutos.",
                    "do documento",
                    "de “{title}”",
                    "Salvar minha cópia",
                    "Você recebeu este e-mail porque pediu para salvar uma cópia em {host}. Usamos este endereço apenas para este e-mail e sua conta.",
                    "Feito no {app}")),
            Map.entry("ru", new CopyText(
                    "Ваша копия ждёт — войдите в {app}",
                    "Вы попросили сохранить свою копию {doc}. Нажмите кнопку: вы войдёте в {app}, а копия окажется в вашем Диске. Пароль не нужен; ссылка работает один раз в течение 30 минут.",
                    "документа",
                    "«{title}»",
                    "Сохранить мою копию",
                    "Вы получили это письмо, потому что попросили сохранить копию на {host}. Этот адрес нужен только для этого письма и вашей учётной записи.",
                    "Сделано в {app}")),
            Map.entry("it", new CopyText(
                    "La sua copia la aspetta — entri in {app}",
                    "Ha chiesto di salvare la sua copia {doc}. Prema il pulsante: entrerà in {app} e la copia sarà nel suo Drive. Nessuna password; il link funziona una volta e per 30 minuti.",
                    "del documento",
                    "di «{title}»",
                    "Salva la mia copia",
                    "Ha ricevuto questa e-mail perché ha chiesto di salvare una copia su {host}. Usiamo questo indirizzo solo per questa e-mail e il suo account.",
                    "Fatto con {app}")),
            Map.entry("de", new CopyText(
                    "Ihre Kopie wartet — melden Sie sich bei {app} an",
                    "Sie wollten Ihre Kopie {doc} speichern. Drücken Sie die Schaltfläche: Sie werden bei {app} angemeldet, und die Kopie liegt in Ihrem Drive. Kein Passwort nötig; der Link funktioniert einmal und 30 Minuten lang.",
                    "des Dokuments",
                    "von „{title}“",
                    "Meine Kopie speichern",
                    "Sie erhalten diese E-Mail, weil Sie auf {host} eine Kopie speichern wollten. Wir nutzen diese Adresse nur für diese E-Mail und Ihr Konto.",
                    "Erstellt mit {app}")),
            Map.entry("ar", new CopyText(
                    "نسختك بانتظارك — سجّل الدخول إلى {app}",
                    "طلبت حفظ نسختك من {doc}. اضغط الزر: ستدخل إلى {app} وستكون النسخة في Drive الخاص بك. لا حاجة إلى كلمة مرور؛ يعمل الرابط مرة واحدة ولمدة 30 دقيقة.",
                    "المستند",
                    "«{title}»",
                    "احفظ نسختي",
                    "وصلتك هذه الرسالة لأنك طلبت حفظ نسخة على {host}. نستخدم هذا العنوان لهذه الرسالة ولحسابك فقط.",
                    "صُنع في {app}")),
            Map.entry("tr", new CopyText(
                    "Kopyanız bekliyor — {app} hesabınıza girin",
                    "{doc} kopyanızı kaydetmek istediniz. Düğmeye basın: {app} hesabınıza girersiniz ve kopya Drive'ınızda olur. Parola gerekmez; bağlantı bir kez ve 30 dakika boyunca çalışır.",
                    "belgenin",
                    "“{title}”",
                    "Kopyamı kaydet",
                    "Bu e-postayı {host} üzerinde bir kopya kaydetmek istediğiniz için aldınız. Bu adresi yalnızca bu e-posta ve hesabınız için kullanırız.",
                    "{app} ile yapıldı")),
            Map.entry("pl", new CopyText(
                    "Twoja kopia czeka — zaloguj się do {app}",
                    "Poprosiłeś o zapisanie swojej kopii {doc}. Naciśnij przycisk: zalogujesz się do {app}, a kopia trafi na Twój Dysk. Bez hasła; link działa raz i przez 30 minut.",
                    "dokumentu",
                    "„{title}”",
                    "Zapisz moją kopię",
                    "Otrzymujesz tę wiadomość, bo poprosiłeś o zapisanie kopii na {host}. Używamy tego adresu tylko do tej wiadomości i Twojego konta.",
                    "Zrobione w {app}")),
            Map.entry("nl", new CopyText(
                    "Uw kopie wacht — meld u aan bij {app}",
                    "U vroeg om uw kopie van {doc} te bewaren. Druk op de knop: u wordt aangemeld bij {app} en de kopie staat in uw Drive. Geen wachtwoord nodig; de link werkt één keer en 30 minuten lang.",
                    "het document",
                    "‘{title}’",
                    "Mijn kopie bewaren",
                    "U ontvangt deze e-mail omdat u op {host} een kopie wilde bewaren. We gebruiken dit adres alleen voor deze e-mail en uw account.",
                    "Gemaakt met {app}")),
            Map.entry("el", new CopyText(
                    "Το αντίγραφό σας περιμένει — συνδεθείτε στο {app}",
                    "Ζητήσατε να αποθηκεύσετε το αντίγραφό σας από {doc}. Πατήστε το κουμπί: θα συνδεθείτε στο {app} και το αντίγραφο θα είναι στο Drive σας. Χωρίς κωδικό· ο σύνδεσμος λειτουργεί μία φορά και για 30 λεπτά.",
                    "το έγγραφο",
                    "«{title}»",
                    "Αποθήκευση αντιγράφου",
                    "Λάβατε αυτό το μήνυμα επειδή ζητήσατε να αποθηκεύσετε ένα αντίγραφο στο {host}. Χρησιμοποιούμε αυτή τη διεύθυνση μόνο για αυτό το μήνυμα και τον λογαριασμό σας.",
                    "Φτιαγμένο στο {app}")),
            Map.entry("ja", new CopyText(
                    "コピーをお待ちしています — {app} にサインイン",
                    "{doc}のコピーの保存をご依頼いただきました。ボタンを押すと {app} にサインインし、コピーがドライブに保存されます。パスワードは不要です。リンクは1回限り、30分間有効です。",
                    "ドキュメント",
                    "「{title}」",
                    "コピーを保存",
                    "{host} でコピーの保存をご依頼いただいたため、このメールをお送りしています。このアドレスはこのメールとアカウントにのみ使用します。",
                    "{app} で作成")),
            Map.entry("ko", new CopyText(
                    "사본이 기다리고 있습니다 — {app}에 로그인하세요",
                    "{doc} 사본 저장을 요청하셨습니다. 버튼을 누르면 {app}에 로그인되고 사본이 드라이브에 저장됩니다. 비밀번호는 필요 없으며 링크는 한 번, 30분 동안 유효합니다.",
                    "문서",
                    "‘{title}’",
                    "내 사본 저장",
                    "{host}에서 사본 저장을 요청하셔서 이 메일을 보내드립니다. 이 주소는 이 메일과 계정에만 사용합니다.",
                    "{app}에서 제작")),
            Map.entry("zh-Hans", new CopyText(
                    "您的副本在等您 — 登录 {app}",
                    "您请求保存{doc}的副本。按下按钮：您将登录 {app}，副本会保存在您的云盘中。无需密码；链接仅可使用一次，30 分钟内有效。",
                    "文档",
                    "“{title}”",
                    "保存我的副本",
                    "您收到这封邮件，是因为您在 {host} 上请求保存副本。此地址仅用于这封邮件和您的账户。",
                    "由 {app} 制作")),
            Map.entry("zh-Hant", new CopyText(
                    "您的副本在等您 — 登入 {app}",
                    "您請求儲存{doc}的副本。按下按鈕：您將登入 {app}，副本會存放在您的雲端硬碟中。無需密碼；連結僅可使用一次，30 分鐘內有效。",
                    "文件",
                    "「{title}」",
                    "儲存我的副本",
                    "您收到這封郵件，是因為您在 {host} 上請求儲存副本。此地址僅用於這封郵件和您的帳戶。",
                    "由 {app} 製作")),
            Map.entry("vi", new CopyText(
                    "Bản sao của bạn đang chờ — đăng nhập {app}",
                    "Bạn đã yêu cầu lưu bản sao của {doc}. Nhấn nút: bạn sẽ đăng nhập {app} và bản sao sẽ nằm trong Drive của bạn. Không cần mật khẩu; liên kết dùng được một lần và trong 30 phút.",
                    "tài liệu",
                    "“{title}”",
                    "Lưu bản sao của tôi",
                    "Bạn nhận được email này vì đã yêu cầu lưu bản sao trên {host}. Chúng tôi chỉ dùng địa chỉ này cho email này và tài khoản của bạn.",
                    "Được tạo bằng {app}")),
            Map.entry("id", new CopyText(
                    "Salinan Anda menunggu — masuk ke {app}",
                    "Anda meminta menyimpan salinan {doc}. Tekan tombol: Anda akan masuk ke {app} dan salinan ada di Drive Anda. Tanpa kata sandi; tautan berlaku sekali dan selama 30 menit.",
                    "dokumen",
                    "“{title}”",
                    "Simpan salinan saya",
                    "Anda menerima email ini karena meminta menyimpan salinan di {host}. Kami memakai alamat ini hanya untuk email ini dan akun Anda.",
                    "Dibuat dengan {app}")),
            Map.entry("kk", new CopyText(
                    "Көшірмеңіз күтіп тұр — {app} жүйесіне кіріңіз",
                    "Сіз {doc} көшірмесін сақтауды сұрадыңыз. Түймені басыңыз: сіз {app} жүйесіне кіресіз, ал көшірме Дискіңізде болады. Құпиясөз керек емес; сілтеме бір рет және 30 минут жұмыс істейді.",
                    "құжаттың",
                    "«{title}»",
                    "Көшірмемді сақтау",
                    "Бұл хатты {host} сайтында көшірме сақтауды сұрағаныңыз үшін алдыңыз. Бұл мекенжай тек осы хат пен есептік жазбаңыз үшін қолданылады.",
                    "{app} арқылы жасалған")),
            Map.entry("uz", new CopyText(
                    "Nusxangiz kutmoqda — {app}ga kiring",
                    "Siz {doc} nusxasini saqlashni so‘radingiz. Tugmani bosing: {app}ga kirasiz va nusxa Diskingizda bo‘ladi. Parol kerak emas; havola bir marta va 30 daqiqa ishlaydi.",
                    "hujjatning",
                    "“{title}”",
                    "Nusxamni saqlash",
                    "Bu xatni {host} saytida nusxa saqlashni so‘raganingiz uchun oldingiz. Bu manzil faqat shu xat va hisobingiz uchun ishlatiladi.",
                    "{app}da yaratilgan")),
            Map.entry("ky", new CopyText(
                    "Көчүрмөңүз күтүп турат — {app} системасына кириңиз",
                    "Сиз {doc} көчүрмөсүн сактоону сурадыңыз. Баскычты басыңыз: {app} системасына киресиз, көчүрмө Дискиңизде болот. Сырсөз керек эмес; шилтеме бир жолу жана 30 мүнөт иштейт.",
                    "документтин",
                    "«{title}»",
                    "Көчүрмөмдү сактоо",
                    "Бул катты {host} сайтында көчүрмө сактоону сураганыңыз үчүн алдыңыз. Бул дарек ушул кат жана эсебиңиз үчүн гана колдонулат.",
                    "{app} менен жасалган")),
            Map.entry("he", new CopyText(
                    "העותק שלך מחכה — התחבר/י ל-{app}",
                    "ביקשת לשמור עותק של {doc}. לחץ/י על הכפתור: תתחבר/י ל-{app} והעותק יישמר ב-Drive שלך. אין צורך בסיסמה; הקישור פועל פעם אחת ולמשך 30 דקות.",
                    "המסמך",
                    "„{title}”",
                    "שמירת העותק שלי",
                    "קיבלת הודעה זו כי ביקשת לשמור עותק ב-{host}. אנו משתמשים בכתובת זו רק להודעה זו ולחשבון שלך.",
                    "נוצר ב-{app}")),
            Map.entry("hr", new CopyText(
                    "Vaša kopija čeka — prijavite se u {app}",
                    "Zatražili ste spremanje svoje kopije {doc}. Pritisnite gumb: prijavit ćete se u {app}, a kopija će biti na vašem Driveu. Lozinka nije potrebna; poveznica radi jednom i 30 minuta.",
                    "dokumenta",
                    "„{title}”",
                    "Spremi moju kopiju",
                    "Ovu poruku primate jer ste zatražili spremanje kopije na {host}. Ovu adresu koristimo samo za ovu poruku i vaš račun.",
                    "Izrađeno u {app}")),
            Map.entry("sr", new CopyText(
                    "Vaša kopija čeka — prijavite se na {app}",
                    "Zatražili ste čuvanje svoje kopije {doc}. Pritisnite dugme: prijavićete se na {app}, a kopija će biti na vašem Drajvu. Lozinka nije potrebna; link radi jednom i 30 minuta.",
                    "dokumenta",
                    "„{title}”",
                    "Sačuvaj moju kopiju",
                    "Ovu poruku primate jer ste zatražili čuvanje kopije na {host}. Ovu adresu koristimo samo za ovu poruku i vaš nalog.",
                    "Napravljeno u {app}")),
            Map.entry("hu", new CopyText(
                    "A másolata várja — jelentkezzen be a(z) {app} szolgáltatásba",
                    "Ön kérte, hogy mentsük a(z) {doc} másolatát. Nyomja meg a gombot: bejelentkezik a(z) {app} szolgáltatásba, és a másolat a Drive-jába kerül. Jelszó nem kell; a link egyszer és 30 percig működik.",
                    "dokumentum",
                    "„{title}”",
                    "Másolatom mentése",
                    "Azért kapta ezt a levelet, mert a(z) {host} oldalon másolat mentését kérte. Ezt a címet csak erre a levélre és a fiókjára használjuk.",
                    "Készült: {app}")),
            Map.entry("ro", new CopyText(
                    "Copia dumneavoastră vă așteaptă — intrați în {app}",
                    "Ați cerut să salvați copia dumneavoastră a {doc}. Apăsați butonul: veți intra în {app}, iar copia va fi în Drive-ul dumneavoastră. Fără parolă; linkul funcționează o dată și timp de 30 de minute.",
                    "documentului",
                    "„{title}”",
                    "Salvează copia mea",
                    "Ați primit acest e-mail pentru că ați cerut să salvați o copie pe {host}. Folosim această adresă doar pentru acest e-mail și contul dumneavoastră.",
                    "Făcut în {app}")),
            Map.entry("da", new CopyText(
                    "Din kopi venter — log ind på {app}",
                    "Du bad om at gemme din kopi af {doc}. Tryk på knappen: du logger ind på {app}, og kopien ligger i dit Drev. Ingen adgangskode; linket virker én gang og i 30 minutter.",
                    "dokumentet",
                    "“{title}”",
                    "Gem min kopi",
                    "Du modtager denne e-mail, fordi du bad om at gemme en kopi på {host}. Vi bruger kun adressen til denne e-mail og din konto.",
                    "Lavet med {app}")),
            Map.entry("cs", new CopyText(
                    "Vaše kopie čeká — přihlaste se do {app}",
                    "Požádali jste o uložení své kopie {doc}. Stiskněte tlačítko: přihlásíte se do {app} a kopie bude na vašem Disku. Heslo není potřeba; odkaz funguje jednou a 30 minut.",
                    "dokumentu",
                    "„{title}“",
                    "Uložit mou kopii",
                    "Tento e-mail dostáváte, protože jste na {host} požádali o uložení kopie. Adresu používáme jen pro tento e-mail a váš účet.",
                    "Vytvořeno v {app}")),
            Map.entry("sk", new CopyText(
                    "Vaša kópia čaká — prihláste sa do {app}",
                    "Požiadali ste o uloženie svojej kópie {doc}. Stlačte tlačidlo: prihlásite sa do {app} a kópia bude na vašom Disku. Heslo netreba; odkaz funguje raz a 30 minút.",
                    "dokumentu",
                    "„{title}“",
                    "Uložiť moju kópiu",
                    "Tento e-mail dostávate, pretože ste na {host} požiadali o uloženie kópie. Adresu používame len na tento e-mail a váš účet.",
                    "Vytvorené v {app}"))
    );

    /**
     * Closing line shown below the button, kept apart from CopyText and looked up with its own
     * English fallback. A locale present in only one of the two tables therefore still yields a
     * complete email, with that one line in English. The two tables currently hold the same 29
     * codes, and the same duplicate-key and null rules of Map.ofEntries apply here.
     */
    static final Map<String, String> IGNORE = Map.ofEntries(
            Map.entry("en", "If this wasn't you, do nothing."),
            Map.entry("es", "Si no fue usted, no haga nada."),
            Map.entry("fr", "Si ce n'était pas vous, ne faites rien."),
            Map.entry("pt", "Se não foi você, não faça nada."),
            Map.entry("ru", "Если это были не вы — ничего не делайте."),
            Map.entry("it", "Se non è stato Lei, non faccia nulla."),
            Map.entry("de", "Wenn Sie das nicht waren, tun Sie nichts."),
            Map.entry("ar", "إذا لم تطلب ذلك، فلا تفعل شيئًا."),
            Map.entry("tr", "Bu siz değilseniz hiçbir şey yapmayın."),
            Map.entry("pl", "Jeśli to nie Ty, nic nie rób."),
            Map.entry("nl", "Was u dit niet? Doe dan niets."),
            Map.entry("el", "Αν δεν ήσασταν εσείς, μην κάνετε τίποτα."),
            Map.entry("ja", "お心当たりがない場合は、何もしないでください。"),
            Map.entry("ko", "본인이 요청하지 않았다면 아무것도 하지 마세요."),
            Map.entry("zh-Hans", "如果不是您本人操作，请忽略此邮件。"),
            Map.entry("zh-Hant", "如果不是您本人操作，請忽略此郵件。"),
            Map.entry("vi", "Nếu không phải bạn, hãy bỏ qua email này."),
            Map.entry("id", "Jika ini bukan Anda, abaikan saja."),
            Map.entry("kk", "Егер бұл сіз болмасаңыз, ештеңе істемеңіз."),
            Map.entry("uz", "Agar bu siz bo‘lmasangiz, hech narsa qilmang."),
            Map.entry("ky", "Эгер бул сиз болбосоңуз, эч нерсе кылбаңыз."),
            Map.entry("he", "אם לא ביקשת זאת, אין צורך לעשות דבר."),
            Map.entry("hr", "Ako to niste bili vi, ne radite ništa."),
            Map.entry("sr", "Ako to niste bili vi, ne radite ništa."),
            Map.entry("hu", "Ha nem Ön volt, ne tegyen semmit."),
            Map.entry("ro", "Dacă nu ați fost dumneavoastră, nu faceți nimic."),
            Map.entry("da", "Hvis det ikke var dig, skal du ikke gøre noget."),
            Map.entry("cs", "Pokud jste to nebyli vy, nic nedělejte."),
            Map.entry("sk", "Ak ste to neboli vy, nerobte nič."));

    /**
     * Private constructor with only static members, so the class cannot be instantiated from
     * outside.
     */
    private MagicCopyTexts() {}

    // Display title from a file name: control chars blanked, a short extension dropped, length capped.
    static String title(String fileName) {
        // A null name passes through as null, which makes mail() use the generic document phrase.
        if (fileName == null) return null;
        // Without the Unicode flag, \p{Cntrl} matches ASCII codes 0–31 and 127. Tabs, newlines and
        // similar characters therefore become spaces before trimming, so a name with embedded line
        // breaks stays on one line inside the lead sentence.
        String result = fileName.replaceAll("\\p{Cntrl}", " ").trim();
        // The last dot is searched for after trimming, so a trailing space cannot hide an
        // extension.
        int dot = result.lastIndexOf('.');
        // The text after the last dot is dropped only when the dot is not the first character and
        // at most five characters follow it. For "Report.docx", length 11 and dot 6 give 11 − 6 =
        // 5 ≤ 6, so the result is "Report". For "notes.backup", 12 − 5 = 7, so the name is kept
        // whole. ".profile" has its dot at 0 and is kept. The second trim removes a space left
        // before the dot, as in "Draft .pdf".
        if (dot > 0 && result.length() - dot <= 6) result = result.substring(0, dot).trim();
        // Collapses runs of spaces left by the control blanking or present in the name into single
        // spaces.
        result = result.replaceAll("\\s+", " ");
        // A name made only of control characters and spaces ends up empty here. Returning null
        // makes the caller fall back to the generic phrase instead of showing empty quotes.
        if (result.isEmpty()) return null;
        // Caps the length at 120 characters. A longer name keeps its first 119 characters, loses
        // any trailing space, and gets one ellipsis character. A 200-character name thus becomes
        // 119 + 1 = 120 characters, and a name that ends in a space at the cut comes out shorter
        // still.
        return result.length() > 120 ? result.substring(0, 119).trim() + "…" : result;
    }

    /**
     * Builds the subject and HTML body of the copy email. lang is a raw language code, url is the
     * sign-in link, app is the display name, title is a raw file name, and host fills the reason
     * line. app, title and host may each be null or blank; each has its own fallback below.
     */
    static MagicTexts.Mail mail(String lang, String url, String app, String title, String host) {
        // The resolved code is used for both table lookups and for the html lang attribute, so all
        // three agree whenever the code exists in the tables.
        String locale = MagicTexts.lang(lang);
        // An unknown code gets the English set, so the rest of the method never sees a null
        // CopyText.
        CopyText text = TEXTS.getOrDefault(locale, TEXTS.get("en"));
        // A null or blank app falls back to the built-in default name; any other value is trimmed.
        // This single value is used in the subject, the lead and the footer, and as the host
        // fallback.
        String appName = app == null || app.isBlank() ? "Layers" : app.trim();
        // The title argument goes through title(), so extensions, control characters and excess
        // length are handled before it is quoted.
        String name = title(title);
        // English example: the title "Q3 plan.xlsx" gives the name "Q3 plan" and the doc "“Q3
        // plan”", so the lead reads "…save your copy of “Q3 plan”…". With no usable title, doc is
        // the plain "the document".
        String doc = name == null ? text.doc() : text.titled().replace("{title}", name);
        // String.replace substitutes every occurrence, so a template may use {app} more than once.
        // The doc phrase is inserted before the app name is.
        String lead = text.lead().replace("{doc}", doc).replace("{app}", appName);
        // A null or blank host makes the reason line name the app instead, so the sentence never
        // shows a bare placeholder or an empty slot.
        String reason = text.reason().replace("{host}", host == null || host.isBlank() ? appName : host);
        // The link goes through MagicTexts.esc once and is reused only in the button's href
        // attribute.
        String esc = MagicTexts.esc(url);
        // The lang attribute comes from the resolved code. dir is "rtl" or "ltr" as MagicTexts.rtl
        // decides for that code. Each visible text goes through MagicTexts.esc before insertion,
        // while the code and the fixed style strings go in directly. The body runs in this order:
        // lead, button, ignore line, reason, footer. All styling sits in inline style attributes
        // inside a block at most 480px wide, with no stylesheet or head styles. The button text
        // and the footer come from the same CopyText as the lead, while the ignore line has its
        // own lookup.
        String html = "<!doctype html><html lang=\"" + locale + "\" dir=\"" + (MagicTexts.rtl(locale) ? "rtl" : "ltr") + "\">"
                + "<head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
                + "<body style=\"margin:0;padding:32px 16px;background:#fff;color:#111;font:16px/1.5 "
                + "-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif\">"
                + "<div style=\"max-width:480px;margin:0 auto\">"
                + "<p style=\"margin:0 0 24px\">" + MagicTexts.esc(lead) + "</p>"
                + "<p style=\"margin:0 0 24px\"><a href=\"" + esc + "\" style=\"display:inline-block;padding:12px 24px;"
                + "border-radius:8px;background:#2456d6;color:#fff;text-decoration:none;font-weight:600\">"
                + MagicTexts.esc(text.button()) + "</a></p>"
                + "<p style=\"margin:0 0 16px;color:#555;font-size:14px\">"
                + MagicTexts.esc(IGNORE.getOrDefault(locale, IGNORE.get("en"))) + "</p>"
                + "<p style=\"margin:0 0 16px;color:#555;font-size:13px\">" + MagicTexts.esc(reason) + "</p>"
                + "<p style=\"margin:0;color:#888;font-size:12px\">" + MagicTexts.esc(text.madeIn().replace("{app}", appName)) + "</p>"
                + "</div></body></html>";
        // The subject only has {app} replaced and is not passed through MagicTexts.esc, because it
        // goes to Mail separately rather than into the HTML string.
        return new MagicTexts.Mail(text.subject().replace("{app}", appName), html);
    }
}
