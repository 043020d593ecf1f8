package stub.sso; public class SsoServer {}
