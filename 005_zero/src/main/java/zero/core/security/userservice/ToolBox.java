/*
 * Provides static helpers for the user service. getDigest hashes a password string with
 * MessageDigest, using SHA-256 when no algorithm name is given. convertDigestToHexString renders
 * those bytes as lowercase hex. convertStringArrayToPrintFormat formats string arrays for log
 * output. The methods share only the class logger, which records entry and exit at FINER level.
 */
package zero.core.security.userservice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ユーザ・サービスで使用するダイジェスト算出や文字列整形の共通処理を集約したクラス。
 */
public class ToolBox {

    //==========================================================================
    //
    // Private Constant
    //
    //==========================================================================
    protected static final String CLASS_NAME = ToolBox.class.getCanonicalName();
    /**
     * The logger is bound to a message resource bundle, so that bundle must be resolvable when the
     * class first loads, or Logger.getLogger throws.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            Constants.CONFIG_NAME_MESSAGEPROPERTIES);
    
    //==========================================================================
    //
    // Static Public method
    //
    //==========================================================================
    //--------------------------------------------------------------------------
    /**
     * パスワードをハッシュ化する。<br />
     * 
     * 生のパスワードのバイト列に対するダイジェストを算出し、ダイジェストを返却する。
     * アルゴリズムの指定がない場合はSHA-256を用いる。<br />
     * 
     * @param algorithm ハッシュアルゴリズム名
     * @param target パスワード文字列
     * @return パスワードのダイジェスト
     * @throws NoSuchAlgorithmException 引数として指定された名前のアルゴリズムは利用できない
     * @see ToolBox#convertDigestToHexString(byte[])
     */
    public static byte[] getDigest(String algorithm, String target)
            throws NoSuchAlgorithmException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getDigest", algorithm);
        }
        String _alg = "SHA-256"; //既定はSHA-256
        byte[] _digest = null;
        MessageDigest _mDigest = null;

        // A null, empty or whitespace-only name keeps SHA-256; any other name is passed on exactly
        // as given, without trimming.
        if (algorithm != null && !algorithm.trim().equals("")) {
            _alg = algorithm;
        }
        // A null target returns null before the algorithm is looked up, so an unknown algorithm
        // name is not reported in that case.
        if (target == null) {
            return null;
        }
        try {
            _mDigest = MessageDigest.getInstance(_alg);
            // getBytes() uses the platform default charset, so non-ASCII passwords can hash
            // differently under different default encodings.
            _mDigest.update(target.getBytes());
            _digest = _mDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            // The exception is rethrown unchanged; the finally block still logs the exit, with a
            // null digest.
            throw e;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "getDigest", _digest);
            }
        }
        return _digest;
    }
    
    

    //--------------------------------------------------------------------------
    /**
     * ダイジェストに対して16進数を並べた文字列の形式で表したものを返却する。<br />
     * 
     * 負の値のバイトは0xffとの論理積により0から255の符号なしの値に変換してから、
     * 16進表記にする。0から15の値には先頭に0を補う。<br />
     * 
     * @param digest ダイジェスト
     * @return 16進数を並べた、ダイジェストの文字列
     */
    public static String convertDigestToHexString(byte[] digest) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "convertDigestToHexString", digest);
        }
        StringBuilder _sb = new StringBuilder();
        // A null digest yields an empty string.
        if (digest != null) {
            int _hexNum;
            for (byte b : digest) {
                // Bytes 0 to 15 would give a single hex digit, so a leading zero is added: 0x0a
                // becomes "0a". Negative bytes map to 128–255, which already have two digits. Each
                // byte therefore yields exactly two characters, so a 32-byte SHA-256 digest gives
                // 64.
                if (b >= 0 && b < 16) {
                    _sb.append("0");
                }
                // For example, byte -1 becomes 255 and prints as "ff".
                _hexNum = (b & 0xff); //符号なしの値に変換する
                _sb.append(Integer.toHexString(_hexNum));
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "convertDigestToHexString", (_sb != null) ? _sb
                    .toString() : null);
        }
        return _sb.toString();
    }

    //--------------------------------------------------------------------------
    /**
     * 文字列配列について、各要素をカンマで区切り、
     * {@code [value, value, ..., value]}の形式の文字列として表す。<br />
     * 
     * デバグ時などに配列の内容をログへ出力するために用いる。
     * 引数が{@code null}の場合は{@code []}を返却する。<br />
     * 
     * @param strArray 文字列配列
     * @return 記録すべき文字列
     */
    public static String convertStringArrayToPrintFormat(String[] strArray) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "convertStringArrayToPrintFormat", new Object[] {strArray});
        }
        StringBuilder _printFormat = new StringBuilder("[");
        if (strArray != null) {
            int _size = strArray.length;
            // The separator goes only between elements: {"a", null} gives "[a, null]", and an
            // empty array gives "[]".
            for (int i = 0; i < _size ;i++) {
                _printFormat.append(strArray[i]);
                if (i < _size - 1) {
                    _printFormat.append(", ");
                }
            }
        }
        _printFormat.append("]");
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "convertStringArrayToPrintFormat", (_printFormat != null) ? _printFormat
                    .toString() : null);
        }
        return _printFormat.toString();
    }
}
