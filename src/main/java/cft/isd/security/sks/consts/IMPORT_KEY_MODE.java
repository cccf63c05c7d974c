package cft.isd.security.sks.consts;

/**
 * Tells the key store how an imported key may later be exported.
 */
public enum IMPORT_KEY_MODE
{
	CRYPT_EXPORTABLE,			/* import key and put flag "exportable to card" */
	CRYPT_NOT_EXPORTABLE,		/* import key and put flag "not exportable".	*/
	CRYPT_USER_PROTECTED         /* For example, MS-CAPI provider asks password of
									  permission to update key.					*/

}
