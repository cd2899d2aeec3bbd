/*
 * Turns a draft's bytes into an HTML fragment for a browser viewer, and supplies two constant HTML
 * pages whose scripts drive the viewer in the browser. fragment picks a reader by file extension.
 * The Word, PDF and slide readers extract plain text, escape it with text and wrap it in
 * paragraphs or sections. The workbook reader instead reuses LiveTableWorkbook's rendered page,
 * minus its header and scripts. Every reader reports failure as an IllegalArgumentException that
 * carries an error code and the original cause.
 */
package com.eldanix.guestdraft;

import com.eldanix.livetable.LiveTableWorkbook;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.web.util.HtmlUtils;

final class GuestViewerPage {
    /**
     * Character cap: limited cuts extracted text to this length, and the slide reader stops
     * starting new slides once its output, markup included, reaches it.
     */
    private static final int MAX_TEXT = 90_000;
    private GuestViewerPage() {}

    /**
     * Dispatches on the exact extension string. Matching is case-sensitive, so "DOCX" falls to the
     * default and throws ERR_VIEWER_FILE_TYPE, just like an unsupported type.
     */
    static String fragment(GuestDraftService.Draft draft) {
        return switch (draft.ext()) {
            case "docx" -> document(draft.content());
            case "xlsx" -> spreadsheet(draft.content(), draft.fileName());
            case "pptx" -> presentation(draft.content());
            case "pdf" -> pdf(draft.content());
            default -> throw new IllegalArgumentException("ERR_VIEWER_FILE_TYPE");
        };
    }

    private static String pdf(byte[] bytes) {
        // Any failure, from an unreadable file to a text extraction error, is rethrown as
        // ERR_VIEWER_READ_PDF with the original as cause. The try block closes the document either
        // way.
        try (PDDocument document = PDDocument.load(bytes)) {
            String text = limited(new PDFTextStripper().getText(document));
            StringBuilder out = new StringBuilder();
            // Truncation happens before splitting, so a cut text ends with a paragraph holding the
            // trailing ellipsis. \R splits on any line break, including CRLF, and blank lines are
            // dropped rather than emitted as empty paragraphs.
            for (String line : text.split("\\R")) if (!line.isBlank()) out.append("<p>").append(text(line)).append("</p>");
            // A PDF with no extractable text, such as a scanned image, yields a fixed placeholder
            // paragraph instead of an empty fragment.
            return out.isEmpty() ? "<p>PDF document</p>" : out.toString();
        } catch (Exception badPdf) { throw new IllegalArgumentException("ERR_VIEWER_READ_PDF", badPdf); }
    }

    private static String document(byte[] bytes) {
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes));
             XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
            StringBuilder out = new StringBuilder();
            // Uses the same line-per-paragraph layout as the PDF reader, but a document with no
            // text returns an empty string with no placeholder.
            for (String line : limited(extractor.getText()).split("\\R")) if (!line.isBlank()) out.append("<p>").append(text(line)).append("</p>");
            return out.toString();
        } catch (Exception badDocument) { throw new IllegalArgumentException("ERR_VIEWER_READ_DOCX", badDocument); }
    }

    private static String spreadsheet(byte[] bytes, String title) {
        try {
            // The full rendered workbook page is parsed back into a DOM so its page-level header
            // and script elements can be stripped. Only the body's inner HTML is returned, so the
            // fragment carries no html, head or body tags of its own.
            Document page = Jsoup.parse(LiveTableWorkbook.render(bytes, title, "#", false));
            page.select("header,script").remove();
            return page.body().html();
        } catch (Exception badWorkbook) { throw new IllegalArgumentException("ERR_VIEWER_READ_XLSX", badWorkbook); }
    }

    private static String presentation(byte[] bytes) {
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(bytes))) {
            StringBuilder out = new StringBuilder();
            // The cap is tested only before each slide starts, so a slide once begun is written in
            // full and the output can exceed MAX_TEXT. Slide text is never passed through limited.
            for (int index = 0; index < show.getSlides().size() && out.length() < MAX_TEXT; index++) {
                // Slide numbers are one-based: index 0 prints Slide 1. Each slide gets a section
                // even without any text, leaving just its heading.
                out.append("<section><h2>Slide ").append(index + 1).append("</h2>");
                for (XSLFShape shape : show.getSlides().get(index).getShapes()) {
                    // Only text-bearing shapes are read. Pictures, group shapes and other shape
                    // types are skipped, as are text shapes whose text is blank.
                    if (shape instanceof XSLFTextShape textShape && !textShape.getText().isBlank())
                        out.append("<p>").append(text(textShape.getText())).append("</p>");
                }
                out.append("</section>");
            }
            return out.toString();
        } catch (Exception badPresentation) { throw new IllegalArgumentException("ERR_VIEWER_READ_PPTX", badPresentation); }
    }

    /**
     * Both shells are constant pages with no server-side data in them. Everything specific to a
     * file is read from the URL by the embedded script.
     */
    static String openShell() { return OPEN_SHELL; }
    static String viewerShell() { return VIEWER_SHELL; }

    /**
     * Shared stylesheet for both shells. The body.editing rules hide the main document and show
     * the editor iframe, which is how the viewer switches into edit mode without leaving the page.
     */
    private static final String BASE_STYLE = """
*{box-sizing:border-box}body{margin:0;background:#f7f7f8;color:#202124;font:16px/1.55 system-ui}header{position:sticky;top:0;z-index:3;display:flex;align-items:center;gap:8px;padding:12px 16px;background:#fff;border-bottom:1px solid #ddd}h1{margin:0;flex:1;min-width:0;font-size:18px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}button{border:1px solid #c9cdd3;border-radius:8px;background:#fff;padding:9px 13px;font:inherit;font-weight:650;cursor:pointer}button.primary{background:#185abc;border-color:#185abc;color:#fff}button:disabled{opacity:.55;cursor:wait}main{max-width:920px;margin:16px auto;padding:18px 26px;background:#fff;border:1px solid #ddd;border-radius:10px;min-height:160px}p{white-space:pre-wrap;overflow-wrap:anywhere}section+section{border-top:1px solid #ddd;margin-top:24px;padding-top:16px}.tabs{display:flex;gap:6px;overflow:auto;margin-bottom:10px}.tabs button{font-weight:500}.wrap{overflow:auto;margin-bottom:16px}table{border-collapse:collapse;min-width:100%}th,td{padding:7px 10px;border:1px solid #e2e2e2;white-space:nowrap}iframe{display:none;width:100%;height:calc(100dvh - 61px);border:0;background:#fff}body.editing main{display:none}body.editing iframe{display:block}.status{color:#62676f;font-size:14px}.error{color:#a61b1b}.toast{position:fixed;right:16px;bottom:16px;background:#202124;color:#fff;padding:10px 14px;border-radius:8px}@media(max-width:640px){header{padding:9px 8px;flex-wrap:wrap}h1{flex-basis:100%}button{flex:1;padding:8px}main{margin:8px 6px;padding:14px}iframe{height:calc(100dvh - 103px)}}""";

    /**
     * Reads url and from out of the hash fragment, then erases the hash with replaceState so the
     * link stays out of the address bar. It posts both values to the import endpoint without
     * cookies and, on success, replaces the page with the returned openUrl. Errors show the
     * server's error code or ERR_VIEWER_IMPORT.
     */
    private static final String OPEN_SHELL = "<!doctype html><html lang=en><head><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>Open in Layers</title><style>" + BASE_STYLE + "main{max-width:520px;margin-top:12vh;text-align:center}</style></head><body><main><h1>Opening in Layers…</h1><p id=status class=status>The file is transferred only after your click.</p></main><script>(()=>{const s=document.querySelector('#status'),p=new URLSearchParams(location.hash.slice(1)),url=p.get('url'),from=p.get('from')||'chrome-viewer';history.replaceState(null,'',location.pathname);if(!url){s.textContent='No supported file link was provided.';s.className='error';return}fetch('/v1/public/viewer/import',{method:'POST',credentials:'omit',headers:{'Content-Type':'application/json'},body:JSON.stringify({url,from})}).then(async r=>{let b={};try{b=await r.json()}catch(e){}if(!r.ok)throw new Error(b.error||'ERR_VIEWER_IMPORT');return b}).then(b=>location.replace(b.openUrl)).catch(e=>{s.textContent='Could not open this file ('+e.message+').';s.className='error'})})()</script></body></html>";

    /**
     * Takes the draft id from the last path segment and the token from the hash, falling back to
     * one kept in sessionStorage per id, then clears the hash. A token outside 40 to 64 URL-safe
     * characters stops before any request. The fetched html is inserted as markup, and Edit is
     * enabled only when editorAction is present. Clicks on elements with data-s show the .sheet
     * whose data-sheet matches. Sign and Save first post Action_Save to the editor iframe and wait
     * for Action_Save_Resp from its origin, at most 20 seconds, then navigate away.
     */
    private static final String VIEWER_SHELL = "<!doctype html><html lang=en><head><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>Layers Viewer</title><style>" + BASE_STYLE + "</style></head><body><header><h1 id=title>Layers Viewer</h1><button id=fill class=primary disabled>Edit</button><button id=sign disabled>Sign</button><button id=save disabled>Save</button></header><main id=doc><p class=status>Loading document…</p></main><iframe id=editor name=layers-viewer-editor title=\"Document editor\"></iframe><script>(()=>{const id=location.pathname.split('/').pop(),key='layers:viewer:'+id,params=new URLSearchParams(location.hash.slice(1));let token=params.get('access_token')||sessionStorage.getItem(key)||'';if(token)sessionStorage.setItem(key,token);history.replaceState(null,'',location.pathname);const doc=document.querySelector('#doc'),title=document.querySelector('#title'),fill=document.querySelector('#fill'),sign=document.querySelector('#sign'),save=document.querySelector('#save'),frame=document.querySelector('#editor');let data=null,first=true;const headers=()=>({'X-Guest-Draft-Token':token});const event=(type,action,extra)=>{let sid=sessionStorage.getItem('layers:viewer:sid');if(!sid){sid=crypto.randomUUID();sessionStorage.setItem('layers:viewer:sid',sid)}fetch('/v1/public/live/events',{method:'POST',headers:{'Content-Type':'application/json'},keepalive:true,body:JSON.stringify({sid,events:[{type,data:{slug:'chrome-viewer',from:data&&data.from||'chrome-viewer',action,device:matchMedia('(max-width:639px)').matches?'mobile':'desktop',load_ms:String(Math.round(performance.now())),...extra}}]})}).catch(()=>{})};const click=action=>{if(first){first=false;event('first_click',action)}};const toast=message=>{const n=document.createElement('div');n.className='toast';n.textContent=message;document.body.append(n);setTimeout(()=>n.remove(),2400)};const fail=code=>{doc.innerHTML='<p class=error>Could not open this file ('+code+').</p>'};if(!/^[A-Za-z0-9_-]{40,64}$/.test(token)){fail('ERR_VIEWER_TOKEN');return}fetch('/v1/public/viewer/'+id+'/content',{credentials:'omit',cache:'no-store',headers:headers()}).then(async r=>{let b={};try{b=await r.json()}catch(e){}if(!r.ok)throw new Error(b.error||'ERR_VIEWER_READ');return b}).then(b=>{data=b;title.textContent=b.fileName;document.title=b.fileName+' – Layers Viewer';doc.innerHTML=b.html;fill.disabled=!b.editorAction;sign.disabled=false;save.disabled=false;requestAnimationFrame(()=>requestAnimationFrame(()=>event('result_shown',undefined,{ms_to_first_paint:String(Math.round(performance.now()))})));doc.addEventListener('click',e=>{const n=e.target.dataset.s;if(n==null)return;doc.querySelectorAll('.sheet').forEach(x=>x.hidden=x.dataset.sheet!==n)})}).catch(e=>fail(e.message));fill.onclick=()=>{if(!data||!data.editorAction)return;click('edit');document.body.classList.add('editing');const form=document.createElement('form');form.method='POST';form.action=data.editorAction;form.target=frame.name;form.hidden=true;const input=document.createElement('input');input.type='hidden';input.name='access_token';input.value=token;form.append(input);document.body.append(form);form.submit();form.remove()};const saveEditor=()=>new Promise(resolve=>{if(!data||!data.editorAction||!document.body.classList.contains('editing')||!frame.contentWindow){resolve();return}let origin='';try{origin=new URL(data.editorAction).origin}catch(e){resolve();return}let done=false;const finish=()=>{if(done)return;done=true;removeEventListener('message',onMessage);resolve()};const onMessage=e=>{if(e.origin!==origin||e.source!==frame.contentWindow)return;let m=e.data;try{if(typeof m==='string')m=JSON.parse(m)}catch(x){return}if(m&&m.MessageId==='Action_Save_Resp')finish()};addEventListener('message',onMessage);setTimeout(finish,20000);frame.contentWindow.postMessage(JSON.stringify({MessageId:'Action_Save',SendTime:Date.now(),Values:{DontTerminateEdit:true,Notify:false}}),origin)});sign.onclick=async()=>{click('sign');sign.disabled=true;await saveEditor();const from=encodeURIComponent(data&&data.from||'chrome-viewer'),name=encodeURIComponent(data&&data.fileName||'document.docx');location.href='/t/sign-document-phone-whatsapp?draft='+encodeURIComponent(id)+'&name='+name+'&from='+from+'#access_token='+encodeURIComponent(token)};save.onclick=async()=>{click('save');save.disabled=true;await saveEditor();fetch('/v1/public/guest-drafts/'+id+'/handoff',{method:'POST',credentials:'omit',headers:headers()}).then(async r=>{const b=await r.json();if(!r.ok)throw new Error(b.error||'ERR_VIEWER_SAVE');location.href=b.registerPath+'&from='+encodeURIComponent(data&&data.from||'chrome-viewer')}).catch(e=>{save.disabled=false;toast('Could not save ('+e.message+').')})}})()</script></body></html>";

    /**
     * Null becomes an empty string. Longer text is cut to MAX_TEXT characters plus an ellipsis, so
     * 100,000 characters become 90,001.
     */
    private static String limited(String value) {
        if (value == null) return "";
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT) + "…";
    }

    /**
     * With a UTF-8 encoding, Spring escapes only markup-significant characters such as &, <, > and
     * quotes, leaving non-ASCII letters as they are. Null is treated as empty.
     */
    private static String text(String value) {
        return HtmlUtils.htmlEscape(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }
}
