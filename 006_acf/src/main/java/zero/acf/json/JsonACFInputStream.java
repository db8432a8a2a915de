/*
 * Wraps a request body stream so that, on the first read, the whole JSON body is decoded into an
 * object and re-encoded into an in-memory byte array. The array uses the charset taken from the
 * content type, and every later read is served from it. Before decoding, the stream stores the
 * content type list and rule file under the inbound GlobalContext keys that
 * ACFStringFilter.decodeString reads back. close touches the wrapped stream only after that
 * initialization has run.
 */
package zero.acf.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

//----------------------------------------
//  Jsonに対するHTTPリクエストのACF処理用クラスです。
//  Jsonをオブジェクトに逆シリアル化し、ACF処理後直列化する。
//----------------------------------------
public class JsonACFInputStream extends InputStream {

    /** クラス名 */
    private static final String CLASS_NAME = JsonACFInputStream.class.getCanonicalName();

    /** ロガー */
    private static final Logger logger
        = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");

    // member variables
    private final InputStream _is;
    /**
     * Request content type; ACFUtil.getEncoding derives from it the charset used to re-encode the
     * body.
     */
    private final String _contentType;
    private final ArrayList<String> _contentTypesInConfig;
    private final String _configFile;
    /**
     * Re-encoded body. Only the first _inputLen bytes are valid, and _inputOff is the next byte to
     * hand out, so after initialization _inputOff never exceeds _inputLen.
     */
    private byte[] _input;
    private int _inputOff;
    private int _inputLen;
    /**
     * Set only after the body has been decoded and buffered. If initialization throws, it stays
     * false and the next read calls initializeInputStream again.
     */
    private boolean _isInitialized;
    /**
     * Ensures close is applied to the wrapped stream at most once.
     */
    private boolean _isClosed;

    /**
     * コンストラクタ
     * @param is 入力ストリーム
     */
    public JsonACFInputStream(InputStream is,
                              String contentType,
                              ArrayList<String> contentTypesInConfig,
                              String configFile) {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "Constructor",
                            new Object[]{is, contentTypesInConfig, configFile});
        }

        // members initialization
        _is = is;
        _isClosed = false;
        _isInitialized = false;
        _contentType = contentType;
        _contentTypesInConfig = contentTypesInConfig;
        _configFile = configFile;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "Constructor");
        }
    }

    /**
     * 読取り
     * @return 次のデータ
     */
    @Override
    public int read() throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "read");
        }

        // 初期化されていなければ、
        // 初期化する
        if (!_isInitialized) {
            // Initialization is lazy, so the decode and its GlobalContext writes happen on the
            // first read rather than at construction.
            initializeInputStream();
        }

        int c = -1;
        if (_inputOff < _inputLen) {
            // The mask maps a signed byte into 0..255 so that only the end of the buffer yields
            // -1. Without it, byte 0xFF would read as -1 and look like end of stream.
            c = _input[_inputOff++] & 0xFF;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "read", new Integer(c));
        }

        return c;
    }

    /**
     * 読取り
     * @param b 読込バイト配列
     * @return 読み取ったバイト数
     */
    @Override
    public int read(byte[] b) throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            int len = b==null?0:b.length;
            logger.entering(CLASS_NAME, "read",
                            new Object[] {b, new Integer(len)});
        }

        // 引数チェック
        if (b == null) {
            throw new NullPointerException();
        }

        // 初期化されていなければ、初期化する
        if (!_isInitialized) {
            initializeInputStream();
        }

        // lengthの定義
        int l = _inputLen - _inputOff;
        // No bytes left means end of stream, reported as -1. An empty array with bytes still left
        // copies nothing and returns 0.
        if (l == 0) {
            l = -1;
        } else {
            if (l > b.length) {
                // Copies at most b.length bytes. With 10 bytes left and a 4-byte array, 4 are
                // copied, _inputOff moves by 4, and 6 remain for the next call.
                l = b.length;
            }
            System.arraycopy(_input, _inputOff, b, 0, l);

            // _inputOffを更新
            _inputOff += l;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "read", new Integer(l));
        }

        return l;
    }

    /**
     * 読取り
     * @param b 読込バイト配列
     * @param off オフセット
     * @param len 最大読取り数
     * @return 読み取ったバイト数
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "read",
                            new Object[] {b, new Integer(off), new Integer(len)});
        }

        // 引数チェック2
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 ||
        off > b.length ||
        len < 0 ||
        (off + len) > b.length ||
        (off + len) < 0) {
            // The off + len < 0 test catches int overflow. For example, off 10 plus len
            // Integer.MAX_VALUE wraps to a negative sum that the preceding test would miss.
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "read", "0");
            }

            // A zero-length request returns 0 before initialization, so it never triggers the
            // decode, even at end of stream.
            return 0;
        }

        // 初期化されていなければ、初期化する
        if (!_isInitialized) {
            initializeInputStream();
        }

        // lengthの定義
        int l = _inputLen - _inputOff;
        if (l == 0) {
            l = -1;
        } else {
            int l1 = len;
            // Clamps the count first to the space after off, then to the bytes left. With 100
            // bytes left, off 2 and len 8 on a 10-byte array, 8 bytes land in b[2..9].
            if (l1 > b.length - off) {
                l1 = b.length - off;
            }
            if (l > l1) {
                l = l1;
            }
            System.arraycopy(_input, _inputOff, b, off, l);

            // _inputOffを更新
            _inputOff += l;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "read", new Integer(l));
        }

        return l;
    }

    /**
     * 入力ストリームを終了する
     */
    @Override
    public void close() throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "close");
        }

        // 初期化されていないなら
        if (!_isInitialized) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(
                    logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close",
                    "skipping close since inputstream has not be initialized");
            }
        }
        // もう終わったら
        else if (_isClosed) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(
                    logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close",
                    "skipping close since inputstream has already closed");
            }
        } else {
            // 入力ストリームをクロスする
            _is.close();

            // _isClosedを更新
            _isClosed = true;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "close");
        }
    }

    /**
     * input streamを初期化する
     */
    private final void initializeInputStream() throws IOException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "initializeInputStream");
        }

        // GlobalContextにcontentTypeのconfig情報を設置（内部で使用）
        GlobalContext.zput("/request/acf/inbound/contentType",
                           _contentTypesInConfig);

        // GlobalContextにfilterRuleFileのconfig情報を設置（内部で使用）
        GlobalContext.zput("/request/acf/inbound/filterRuleFile",
                           _configFile);

        // encodingを取得
        String encoding = ACFUtil.getEncoding(_contentType);

        // バイト配列で記録
        ACFByteArrayOutputStream os = new ACFByteArrayOutputStream();

        // 得到された配列をこれでwrite
        Writer sink = new OutputStreamWriter(os, encoding);

        try {
            // convert to object
            Object jsonObj = Json.decode(_is);

            // 変換結果を得る
            Json.encode(jsonObj, sink);
        } catch (IllegalArgumentException e) {
            // Each argument or reflection failure from the JSON round trip is logged and rethrown
            // as an IOException with the original exception as its cause. IOException is the only
            // checked exception the read methods declare.
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "initializeInputStream",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (IllegalAccessException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "initializeInputStream",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (IntrospectionException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "initializeInputStream",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        } catch (InvocationTargetException e) {
            LogHelper.log(logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "initializeInputStream",
                          "FAILED_ACF_PROCESS",
                          e);
            IOException ioe = new IOException("FAILED_ACF_PROCESS");
            ioe.initCause(e);
            throw ioe;
        }

        // テンポラリ配列
        _input = os._buf;
        _inputOff = 0;
        _inputLen = os._length;

        _isInitialized = true;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "initializeInputStream");
        }
    }
}
