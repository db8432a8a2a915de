/*
 * Buffers an outgoing JSON response body in memory and, on close, decodes it and re-encodes it
 * before anything reaches the wrapped stream. The buffer is created lazily on the first write, and
 * its size is read from the response's Content-Length header when one is set. close stores the
 * content type list and rule file under the outbound GlobalContext keys that
 * ACFStringFilter.encodeString reads. It then either writes the re-encoded bytes to _os with a
 * rewritten Content-Length, or encodes straight into _sink when no length was set.
 */
package zero.acf.json;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.handler.ACFOutputStream;
import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Jsonに対するHTTPリスポンスのACF処理用クラスです。
 * Jsonをオブジェクトに逆シリアル化し、ACF処理後直列化する。<br />
 */
public class JsonACFOutputStream extends ACFOutputStream {

    /** クラス名 */
    private static final String CLASS_NAME = JsonACFOutputStream.class.getCanonicalName();

    /** ロガー */
    private static final Logger logger
        = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");

    // member variables
    private ACFByteArrayOutputStream _baos;
    /**
     * Set by initializeOutputStream. Until then _baos is null, and close treats the stream as
     * having no body.
     */
    private boolean _osInitialized;
    private boolean _osClosed;
    /**
     * True when the response already carried a Content-Length. This selects the path in close that
     * rebuilds the bytes in a separate buffer and rewrites the header.
     */
    private boolean _existContentLength;

    /**
     * コンストラクタ
     * @param os 出力ストリーム
     * @param sink Writer
     * @param contentType HTTPレスポンスのComtentType
     * @param contentTypesInConfig コンテントタイプ（config）
     * @param configFile コンフィグファイル（config）
     */
    public JsonACFOutputStream(OutputStream os,
                               Writer sink,
                               String contentType,
                               ArrayList<String> contentTypesInConfig,
                               String configFile) {
        // The fields _os, _sink, _contentType, _contentTypesInConfig and _configFile used below
        // are held by ACFOutputStream, not by this class.
        super(os, sink, contentType, contentTypesInConfig, configFile);
    }

    /**
     * 書込 <br />
     * 指定のバイトをこの出力ストリームに書き込みます。<br />
     * @param b 書き込むバイト
     */
    @Override
    public void write(int b) throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "write", new Object[]{ new Integer(b) });
        }

        if (!_osInitialized) {
            initializeOutputStream();
        }

        // Every write only appends to _baos; the wrapped stream receives nothing until close.
        _baos.write(b);


        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "write");
        }
    }

    /**
     * 書込<br />
     * 指定のバイト配列をこの出力ストリームに書き込みます。<br />
     * @param b 書き込むデータ
     */
    @Override
    public void write(byte[] b) throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            int len = b==null?0:b.length;
            logger.entering(CLASS_NAME, "write", new Object[]{ b, new Integer(len) });
        }

        // 書込データがnullの場合、
        // NullPointerExceptionに異常発生する。
        if (b == null) {
            // Checked before initialization, so a null array leaves the stream uninitialized.
            throw new NullPointerException();
        }

        if (!_osInitialized) {
            initializeOutputStream();
        }

        _baos.write(b);


        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "write");
        }
    }

    /**
     * 書込
     * 指定のバイト配列からオフセット位置を始動に長さlenのバイトをこの出力ストリームに書き込む。<br />
     * @param b データ
     * @param off データ開始位置のオフセット
     * @param len 書き込むバイト数
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "write", new Object[]{ b, new Integer(off), new Integer(len) });
        }

        // データがnullの場合、nullポインタ異常
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                   off + len > b.length || off + len < 0) {
            // オフセットが０未満｜データlength以上の場合
            // ｜lengthが０未満の場合
            // ｜off + lenがデータlength以上の場合
            // ｜offがoff + lenより大きい場合、
            // インデックス範囲異常
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            // 実際にデータを書込しません
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "write");
            }
            // A zero-length write returns before initialization, so it neither reads
            // Content-Length nor allocates the buffer.
            return;
        }

        if (!_osInitialized) {
            initializeOutputStream();
        }

        // writeメソッドを呼び出す
        _baos.write(b, off, len);


        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "write");
        }
    }

    /**
     * 出力ストリームを閉じます <br />
     * 以下の場合でこのメソッドは変換せずにreturnします:<br />
     * 1. つまり既に終わったとき（再びに終わる場合、
     * なにもしない)
     * 2. つまり初期化されていない時（元の出力ストリームのみ閉じる）<br />
     */
    @Override
    public void close() throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "close");
        }

        // もう終わったら
        if (_osClosed) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(
                    logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close",
                    "skipping close since outputstream has already closed");
                logger.exiting(CLASS_NAME, "close");
            }
            // A second close returns at once, so the body is never converted or written twice.
            return;
        } else if (!_osInitialized) {
            // 初期化されていないなら
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(
                    logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close",
                    "skipping close since outputstream has not be initialized");
                logger.exiting(CLASS_NAME, "close");
            }
            // With no write there is no body to convert. Only the wrapped stream is closed, and
            // the outbound GlobalContext keys are not set.
            _os.close();

            _osClosed = true;

            return;
        }

        // GlobalContextにcontentTypeのconfig情報を設置（内部で使用）
        GlobalContext.zput("/request/acf/outbound/contentType",
                           _contentTypesInConfig);

        // GlobalContextにfilterRuleFileのconfig情報を設置（内部で使用）
        GlobalContext.zput("/request/acf/outbound/filterRuleFile",
                           _configFile);

        // バイト配列を取得
        byte[] bytes = _baos._buf;
        // Only the first _length bytes of the buffer hold written data, so the input stream below
        // is bounded by byteslen.
        int byteslen = _baos._length;

        // encodingを取得
        String encoding = ACFUtil.getEncoding(_contentType);

        // JSONのInputStream
        ByteArrayInputStream is =
            new ByteArrayInputStream(bytes, 0, byteslen);

        try {
            // With a known Content-Length, the result is built in a separate buffer so the header
            // can be set to the byte count actually written. For example, a 120-byte body that
            // re-encodes to 95 bytes is sent with Content-Length 95.
            if (_existContentLength) {
                // テンポラリ配列
                ACFByteArrayOutputStream os = new ACFByteArrayOutputStream(byteslen);

                // 得到された配列をこれでwrite
                Writer sink = new OutputStreamWriter(os, encoding);

                // JSONを変換を行う
                // convert to object
                Object jsonObj = Json.decode(is, true);
                Json.encode(jsonObj, sink);

                // テンポラリ配列のデータを取得
                byte[] res = os._buf;
                int resLen = os._length;

                // GlobalContextのcontent-lengthを編集
                GlobalContext.zput(
                    "/request/headers/out/Content-Length#0",
                    Integer.toString(resLen));

                // ACF処理後stringを書込
                _os.write(res, 0, resLen);
            } else {
                // JSONを変換を行う
                // convert to object
                Object jsonObj = Json.decode(is, true);
                // Without a Content-Length, the converted JSON goes to _sink rather than _os, and
                // no header is changed.
                Json.encode(jsonObj, _sink);
            }
        } catch (IllegalArgumentException e) {
            // Decode and encode failures are logged and rethrown as IOException, carrying the
            // original exception as cause.
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "close",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (IllegalAccessException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "close",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (IntrospectionException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "close",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (InvocationTargetException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "close",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } finally {
            // Runs on success and failure alike, so any close that reaches conversion closes the
            // wrapped stream and makes later closes return early.
            _os.close();

            _osClosed = true;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "close");
        }
    }

    /**
     * output streamを初期化する
     */
    @Override
    protected final void initializeOutputStream() throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "initializeOutputStream");
        }

        // content-lengthを取得
        String str =
            (String)GlobalContext.zget(
                "/request/headers/out/Content-Length#0",
                "");

        // void stringであれば、事前定義する
        if ("".equals(str)) {
            // Without a Content-Length header, 32 is passed to the buffer constructor, and
            // _existContentLength stays false so close encodes straight to _sink.
            str = "32";
        } else {
            // content-lengthが存在の場合
            _existContentLength = true;
        }

        // int型に変換
        int cl = Integer.parseInt(str);

        // バイト配列で記録
        _baos = new ACFByteArrayOutputStream(cl);

        // intlizeフラグを編集
        _osInitialized = true;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "initializeOutputStream");
        }
    }

}
